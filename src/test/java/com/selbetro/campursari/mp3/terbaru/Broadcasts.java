/*
 * Records local broadcasts for the given actions, as a screen's receivers get them. It registers
 * itself with LocalBroadcastManager in its constructor and appends each intent it receives. names
 * and last then let tests check the order and the latest one.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, as a screen's receivers get them. */
class Broadcasts extends BroadcastReceiver {

	/**
	 * Kept in arrival order and never cleared, so one instance sees every broadcast sent after it
	 * is built.
	 */
	final List<Intent> received = new ArrayList<Intent>();

	Broadcasts(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Adding the default category does not shut out intents that carry no category, since
		// matching only requires an intent's categories to be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** The action names received, each without the part before its last dot. */
	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : received) {
			// Keeps only the text after the last dot, so an action ending in ".STATE_CHANGED" is
			// listed as "STATE_CHANGED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	Intent last() {
		// Throws IndexOutOfBoundsException when nothing has been received.
		return received.get(received.size() - 1);
	}
}
