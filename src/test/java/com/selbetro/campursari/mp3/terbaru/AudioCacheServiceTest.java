/*
 * Tests AudioCacheService by calling its onStartCommand and setters directly on the test thread.
 * In place of the system, it then runs by hand the helper service each step should start:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Outcomes are read from
 * the service's cache queries, files on disk, shadowed notifications and started services, and the
 * broadcasts a Broadcasts listener collected in order. Index maps live in a static registry, so
 * tests seed it with registerCacheMap and tearDown clears both names.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Every step is synchronous except file deletion, which the tests wait for by polling.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix for every action, extra and broadcast name the service uses.
	 */
	private static final String P = "com.selbetro.campursari.mp3.terbaru.";
	/**
	 * Served by the stub server; its downloaded length must equal the local
	 * stubs/www/langgam_jawa.wav.
	 */
	private static final String TRACK = "http://127.0.0.1:8765/langgam_jawa.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every service created, including ones replaced by start(), so tearDown destroys them
	 * all.
	 */
	private final List<ServiceController<AudioCacheService>> started = new ArrayList<ServiceController<AudioCacheService>>();
	private AudioCacheService cache;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Created before the service so every broadcast from its start on is kept, in arrival
		// order.
		broadcasts = new Broadcasts(app, P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
				P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
		cache = start();
	}

	private AudioCacheService start() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		started.add(controller);
		return controller.get();
	}

	@After
	public void tearDown() {
		// The services and index maps outlive a test in the static LocalBroadcastManager and registry.
		for (ServiceController<AudioCacheService> controller : started) {
			controller.destroy();
		}
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("Audio217084_cache.dat", null);
	}

	/** Runs the helper service of that class that the service started, as the system would. */
	private void runStarted(Class<?> helper) throws Exception {
		// Searches the application's queue first, then the service's own. Intents of other classes
		// met on the way are consumed and lost, and only the first match is run.
		for (Object context : new Object[] { app, cache }) {
			for (Intent intent = next(context); intent != null; intent = next(context)) {
				if (intent.getComponent().getClassName().equals(helper.getName())) {
					run(intent);
					return;
				}
			}
		}
		fail(helper.getSimpleName() + " was not started");
	}

	private static Intent next(Object context) {
		return context instanceof Application ? shadowOf((Application) context).getNextStartedService()
				: shadowOf((Service) context).getNextStartedService();
	}

	private void run(Intent intent) throws Exception {
		Class<?> helper = Class.forName(intent.getComponent().getClassName());
		// Created with the intent and handled on the test thread; idling the main looper
		// afterwards delivers what the helper broadcast or posted.
		Service service = Robolectric.buildService(helper.asSubclass(Service.class), intent).create().get();
		Method onHandleIntent = helper.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only a String value becomes an extra; any other value sends the bare action. The start id is
	 * always 1.
	 */
	private void command(String action, String extra, Object value) {
		Intent intent = new Intent(P + "AudioCache.action." + action);
		if (value instanceof String) {
			intent.putExtra(P + "extra." + extra, (String) value);
		}
		cache.onStartCommand(intent, 0, 1);
	}

	private void download(String uri) throws Exception {
		command("DOWNLOAD", "FROM_URI", uri);
		// Runs only the downloader; other helper intents queued ahead of it are dropped.
		runStarted(FileDownloader.class);
	}

	/** Waits for the file deletion that runs off the main thread to report. */
	private void awaitBroadcasts(int count) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling the looper each time so
		// receivers run. A timeout returns quietly and leaves the following assertion to fail.
		for (int i = 0; i < 500 && broadcasts.received.size() < count; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void downloadLeavesTheFileInTheCacheAndAutoplays() throws Exception {
		// The autoplay intent the service should fire once the download ends; it is checked as the
		// next started service at the end.
		PendingIntent play = PendingIntent.getService(app, 1, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), 0);
		cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
		Notification downloading = shadowOf(cache).getLastForegroundNotification();
		// The foreground notification shows the downloading title before the downloader has run.
		assertEquals(cache.getString(R.string.status_downloading), shadowOf(downloading).getContentTitle());
		final List<Notification> progressShown = new ArrayList<Notification>();
		// Registered after the service, so each update has been shown when it runs.
		new Broadcasts(app, P + "FileDownloader.broadcast.PROGRESS") {
			@Override
			public void onReceive(Context context, Intent intent) {
				progressShown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification));
			}
		};
		runStarted(FileDownloader.class);

		File file = new File(cache.getFilePath(TRACK));
		// The cached file is a whole copy of the served track.
		assertEquals(new File("stubs/www/langgam_jawa.wav").length(), file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);
		assertTrue(cache.isInCache(TRACK));
		assertEquals(P + "AudioCache.broadcast.DOWNLOADED", broadcasts.last().getAction());
		Notification progress = progressShown.get(progressShown.size() - 1);
		// The last progress update shows the file complete: progress and maximum both equal its
		// length, with its name as text.
		assertEquals((int) file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals((int) file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(file.getName(), shadowOf(progress).getContentText());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(AudioService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedThereAndAutoplays() throws Exception {
		// The download starts while audio_cache.dat is current and finishes after the switch to
		// Audio217084_cache.dat; AudioCacheUpdater must still record it in the first map.
		cache.setCurrentCache("audio_cache.dat");
		runStarted(AudioCacheLoader.class);
		PendingIntent play = PendingIntent.getService(app, 1, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), 0);
		cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
		cache.setCurrentCache("Audio217084_cache.dat");
		runStarted(FileDownloader.class);
		runStarted(AudioCacheUpdater.class);
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isInCache(TRACK));
		assertEquals(AudioService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void fullCacheDeletesTheTrackDownloadedLongestAgo() throws Exception {
		// A map at full capacity, filled in order so entry 0 is the oldest; only that entry gets a
		// real file.
		AudioCacheMap full = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			full.setItemFilePath("http://old/" + i + ".wav", full.generateFilePath("http://old/" + i + ".wav"));
			full.setItemFlag("http://old/" + i + ".wav", true);
		}
		File oldest = new File(full.getFilePath("http://old/0.wav"));
		oldest.getParentFile().mkdirs();
		assertTrue(oldest.createNewFile());
		// Registered before switching, so the service uses this map as the current one.
		AudioCacheService.registerCacheMap("audio_cache.dat", full);
		cache.setCurrentCache("audio_cache.dat");

		// One more download evicts entry 0, deleting its file and broadcasting DELETED.
		download(TRACK);
		assertTrue(broadcasts.names().contains("DELETED"));
		assertFalse(oldest.exists());
		assertFalse(cache.isInCache("http://old/0.wav"));
		assertTrue(cache.isInCache("http://old/1.wav") && cache.isInCache(TRACK));
		// The next oldest has no file to delete: that is reported.
		download("http://127.0.0.1:8765/tembang_1.wav");
		// The message names the path of entry 1, and that entry leaves the index anyway.
		assertTrue(broadcasts.names().contains("ERROR"));
		assertEquals(cache.getString(R.string.unable_to_delete_file, cache.getFilePath("http://old/1.wav")),
				broadcasts.received.get(broadcasts.names().indexOf("ERROR")).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertFalse(cache.isInCache("http://old/1.wav"));
	}

	@Test
	public void downloadOfACachedFileLeavesNoNotificationUp() throws Exception {
		cache.setCurrentCache("audio_cache.dat");
		runStarted(AudioCacheLoader.class);
		download(TRACK);
		runStarted(AudioCacheSaver.class);
		// A download of a track already cached ends the foreground state at once.
		command("DOWNLOAD", "FROM_URI", TRACK);
		assertTrue(shadowOf(cache).isForegroundStopped());
		// The next download ends the foreground state again and saves the index.
		download("http://127.0.0.1:8765/tembang_1.wav");
		assertTrue(shadowOf(cache).isForegroundStopped());
		runStarted(AudioCacheSaver.class);
	}

	@Test
	public void webPageOrMissingFileEndsInError() throws Exception {
		// A web page instead of audio and an absent file must both fail.
		for (String uri : new String[] { "http://127.0.0.1:8765/page.html", "http://127.0.0.1:8765/missing.wav" }) {
			download(uri);
			assertEquals(P + "AudioCache.broadcast.ERROR", broadcasts.last().getAction());
			// The downloader's reason goes out as the message, with the failing key as the file.
			assertEquals(uri, broadcasts.last().getStringExtra(P + "extra.FILE"));
			assertTrue(broadcasts.last().getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
			// The failed key stays in the index with state ERROR and no file left behind.
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
			assertFalse(new File(cache.getFilePath(uri)).exists());
		}
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		download(TRACK);
		File file = new File(cache.getFilePath(TRACK));
		command("DELETE", "FROM_URI", TRACK);
		// Two broadcasts so far: DOWNLOADED, then DELETED.
		awaitBroadcasts(2);
		assertEquals(P + "AudioCache.broadcast.DELETED", broadcasts.last().getAction());
		assertFalse(file.exists());
		assertFalse(cache.isInCache(TRACK));

		download(TRACK);
		// A non-empty folder at the file's path makes deletion fail; the fourth broadcast is then
		// the ERROR naming that path.
		assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
		command("DELETE", "FROM_URI", TRACK);
		awaitBroadcasts(4);
		assertEquals(P + "AudioCache.broadcast.ERROR", broadcasts.last().getAction());
		assertEquals(cache.getString(R.string.unable_to_delete_file, file.getPath()),
				broadcasts.last().getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void savedCacheIsLoadedBack() throws Exception {
		cache.setCurrentCache("audio_cache.dat");
		runStarted(AudioCacheLoader.class);
		download(TRACK);
		command("SAVE_CACHE", "FILENAME", "audio_cache.dat");
		runStarted(AudioCacheSaver.class);
		assertEquals(P + "AudioCache.broadcast.SAVED", broadcasts.last().getAction());
		// Clearing the registry entry forces the new service below to read the saved file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);

		// The earlier service stays in started, so tearDown still destroys it.
		cache = start();
		assertFalse(cache.hasItem(TRACK));
		command("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		runStarted(AudioCacheLoader.class);
		cache.setCurrentCache("audio_cache.dat");
		assertTrue(cache.isInCache(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);

		// A change made while a save runs is still unsaved once that save ends.
		command("SAVE_CACHE", "FILENAME", "audio_cache.dat");
		Thread.sleep(5);
		command("DOWNLOAD", "FROM_URI", TRACK);
		runStarted(AudioCacheSaver.class);
		// runStarted fails unless this ONLY_IF_CHANGED request starts a saver, so the DOWNLOAD
		// made during the first save must still count as unsaved.
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
		runStarted(AudioCacheSaver.class);
	}

	@Test
	public void mergeAndDeleteCacheFoldsAnOldFileIn() throws Exception {
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		old.setItemFlag("http://old/track.wav", true);
		AudioCacheService.registerCacheMap("Audio217084_cache.dat", old);
		// Writes the old file by running AudioCacheSaver directly on that map, then unregisters
		// the map so only the file holds the entry.
		run(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Audio217084_cache.dat"));
		AudioCacheService.registerCacheMap("Audio217084_cache.dat", null);

		cache.setCurrentCache("audio_cache.dat");
		runStarted(AudioCacheLoader.class);
		download(TRACK);
		// Merging starts a loader for the old file; once it has run, both the old entry and the
		// new download are in the current cache.
		cache.mergeAndDeleteCache("Audio217084_cache.dat");
		runStarted(AudioCacheLoader.class);
		assertTrue(cache.isInCache("http://old/track.wav"));
		assertTrue(cache.isInCache(TRACK));
		File oldFile = app.getFileStreamPath("Audio217084_cache.dat");
		// The old file is deleted off the test thread, so this waits up to about five seconds.
		for (int i = 0; i < 500 && oldFile.exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(oldFile.exists());
	}
}
