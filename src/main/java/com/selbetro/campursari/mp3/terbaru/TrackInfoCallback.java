package com.selbetro.campursari.mp3.terbaru;

/**
 * For asynchronous loading of track info, provide fallback track info if the
 * loader is unable to locate any.
 * 
 */
final class TrackInfoCallback implements TrackInfoListener {

	private final Audio217085 owner;
	private final AudioItem item;

	TrackInfoCallback(Audio217085 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see TrackInfoListener#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The title and description always come from the item, not from info.
		owner.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with artist, album and year blank rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, even when info is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}	// onTrackInfo()

}
