package com.selbetro.campursari.mp3.terbaru;

/**
 * Passes a loaded result for an AudioItem on to Audio217085 and keeps the
 * data reported with certain errors.
 * 
 */
final class ResultCallback implements ShoutcastInfoTask.Listener {

	/**
	 * Binding the item lets the owner know which AudioItem a result belongs to.
	 */
	private final Audio217085 owner;
	private final AudioItem item;

	ResultCallback(Audio217085 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see ShoutcastInfoTask.Listener#onMetadataLoaded(LoadedItem)
	 */
	@Override
	public final void onMetadataLoaded(LoadedItem result) {
		owner.showTrackInfo(item, result);
	}

	/* (non-Javadoc)
	 * @see ShoutcastInfoTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String badData, int error) {
		// only error codes -3 and -1 keep the reported data
		if (error == ShoutcastInfoTask.ERROR_UNPARSABLE  ||  
			error == ShoutcastInfoTask.ERROR_UNREACHABLE) {
			// Any other error code leaves lastBadHtml as it was.
			owner.lastBadHtml = badData;
		}
	}

}
