package com.selbetro.campursari.mp3.terbaru;

/**
 * Shows the item info dialog for an AudioItem without any track info.
 * 
 */
final class ItemInfoRunnable implements Runnable {

	private final Audio217085 owner;
	private final AudioItem item;

	ItemInfoRunnable(Audio217085 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Unlike TrackInfoCallback, this releases before the fields are set. Only the item's title
		// and description are shown, and every other field is blank.
		owner.pendingTrackItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}	// run()

}
