/*
 * The constructor clears the files folder, gives every media source the same info and installs a
 * media store provider under two authorities. It also maps the AudioService component to the
 * binder of the one instance created as a field. runStartedServices drains the app's
 * started-service queue on the test thread, and close destroys that instance.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of the system around the app under Robolectric: binds the screens to a running
 * AudioService, runs the services they start and keeps a media store. Its media player knows every
 * source as a one-minute track.
 */
final class AndroidHost {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created as a field before the constructor body runs, so the binder and later start commands
	 * both reach this one instance.
	 */
	private final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
	final AudioService audioService = audio.get();

	AndroidHost() {
		// A fresh install: no files saved by an earlier test.
		for (File file : app.getFilesDir().listFiles()) {
			file.delete();
		}
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// 60000 is the duration in milliseconds; 0 is the preparation delay.
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// Also under the authority with the user id that RingtoneManager asks.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("0@media");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(AudioService.ACTION_START)));
	}

	/** Stands for the system's media store: it keeps the audio files added to it. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Each provider instance has its own list, so the two authorities keep separate rows.
		 */
		private final List<ContentValues> audio = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			audio.add(values);
			// The id is the new list size, so the first row gets 1 and the second 2, appended to
			// the URI the caller passed.
			return ContentUris.withAppendedId(uri, audio.size());
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Ends the service, as the system does when the app goes. */
	void close() {
		audio.destroy();
	}

	/** Runs the services the app started, in order, and then what they post. */
	void runStartedServices() throws Exception {
		// Idles first so that work the screens posted, such as a startService, has run.
		ShadowLooper.idleMainLooper();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioService.class) {
				// AudioService intents go to the existing instance, always with start id 1,
				// instead of a new one.
				audioService.onStartCommand(intent, 0, 1);
			} else {
				// Any other started service must be an IntentService that declares onHandleIntent
				// itself; it is handled synchronously on this thread.
				IntentService started = (IntentService) Robolectric.buildService(service.asSubclass(Service.class), intent).create().get();
				Method onHandleIntent = service.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(started, intent);
			}
			// Idling after each service delivers what it posted, and services started meanwhile
			// are picked up by the loop.
			ShadowLooper.idleMainLooper();
		}
	}
}
