/*
 * Base for the IntentServices that work on the cache index files. A subclass that passes a nonzero
 * notification id is promoted to the foreground on every start command, before the intent is
 * queued for the worker thread. Results go out through broadcast, which tags them with the default
 * category and sends them through the local broadcast manager.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The common part of the services that read and write AudioCacheService's index files in the app's
 * files folder: those started in the foreground stay there while busy, and all answer through local
 * broadcasts.
 */
abstract class CacheFileService extends IntentService {

	static final String EXTRA = "com.selbetro.campursari.mp3.terbaru.extra.";

	/** The id of the foreground notification, or 0 for a service started in the background. */
	private final int notificationId;

	CacheFileService(String name, int notificationId) {
		super(name);
		this.notificationId = notificationId;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so the foreground state comes at once.
		if (notificationId != 0) {
			// Runs on the main thread before super queues the intent, so promotion happens at once
			// rather than when the worker reaches this request; the notification uses the
			// "audio_cache" channel.
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Called for background services too, so the notification is removed whenever the service
		// ends.
		stopForeground(true);
		super.onDestroy();
	}

	void broadcast(Intent intent) {
		// Every category of an intent must appear in a receiver's filter, so only filters that
		// list the default category receive these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
