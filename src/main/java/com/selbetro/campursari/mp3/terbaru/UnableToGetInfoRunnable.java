package com.selbetro.campursari.mp3.terbaru;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could
 * be got.
 * 
 */
final class UnableToGetInfoRunnable implements Runnable {

	private final Audio217085 owner;

	UnableToGetInfoRunnable(Audio217085 owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed first, as on the other track info paths, and the owner serves as the
		// Toast context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
