/*
 * Runs the same scenarios against each of six PlaylistManager IntentServices, reaching their
 * static setters, getters, status readers and onHandleIntent by reflection through the names in
 * each parameter row. Each test records the manager's broadcasts, feeds intents straight to
 * onHandleIntent and idles the main looper so queued broadcasts arrive, then checks their order,
 * their extras, the stored PlaylistStatus and the loaded Playlist. Expansion fetches from the
 * local StubServer, so setUp starts it, and tearDown starts it again after a test has stopped it.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/** Each screen's PlaylistManager, driven through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys carry one fixed prefix for every manager, unlike action names, which use each
	 * manager's getActionPrefix.
	 */
	private static final String EXTRA = "com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.";
	/**
	 * Every manager saves to and loads from this one private file, so a test must not rely on
	 * whether an earlier test left it.
	 */
	private static final String FILE = "Audio217085_playlist.json";

	/**
	 * Each row gives the display name, the manager class, the name of its static playlist setter
	 * (the getter name is derived from it) and the name of its static status reader, which takes a
	 * ContextWrapper.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{ Audio217084_PlaylistManager.class.getSimpleName(), Audio217084_PlaylistManager.class, "setLoadedPlaylist", "readStatus" },
				{ Audio217085_PlaylistManager.class.getSimpleName(), Audio217085_PlaylistManager.class, "setCurrentPlaylist", "readStatus" },
				{ Audio217087_PlaylistManager.class.getSimpleName(), Audio217087_PlaylistManager.class, "setCurrentPlaylist", "getStatus" },
				{ Audio217089_PlaylistManager.class.getSimpleName(), Audio217089_PlaylistManager.class, "setLoadedPlaylist", "readStatus" },
				{ Audio217091_PlaylistManager.class.getSimpleName(), Audio217091_PlaylistManager.class, "setCurrentPlaylist", "readStatus" },
				{ Audio217099_PlaylistManager.class.getSimpleName(), Audio217099_PlaylistManager.class, "setSharedPlaylist", "readStatus" },
		});
	}

	private final Class<? extends IntentService> managerClass;
	private final String setter;
	private final String statusReader;
	private final ContextWrapper context = RuntimeEnvironment.getApplication();
	private String prefix;
	private IntentService manager;
	private Broadcasts broadcasts;

	public PlaylistManagerTest(String name, Class<? extends IntentService> managerClass, String setter, String statusReader) {
		this.managerClass = managerClass;
		this.setter = setter;
		this.statusReader = statusReader;
	}

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		// getActionPrefix is static, hence the null receiver; every action and broadcast name
		// below is built on it.
		prefix = (String) managerClass.getMethod("getActionPrefix").invoke(null);
		broadcasts = new Broadcasts(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
		// create() runs onCreate only; the tests then call onHandleIntent themselves, so the work
		// runs on the test thread and finishes before handle returns.
		manager = Robolectric.buildService(managerClass).create().get();
	}

	@After
	public void tearDown() throws Exception {
		// This starts the server rather than stopping it, so that after
		// unreachableEntryEndsInErrorExpanding stops it the next test finds it running; start does
		// nothing when one already runs.
		StubServers.start();
	}

	private void handle(Intent intent) throws Exception {
		// getDeclaredMethod finds only methods declared on managerClass itself, so each manager
		// must declare its own onHandleIntent; setAccessible is needed because the method is not
		// public.
		Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// Idling delivers whatever the handling posted to the main looper, such as queued
		// broadcasts, before the caller asserts on them.
		ShadowLooper.idleMainLooper();
	}

	private PlaylistStatus status() throws Exception {
		Method read = managerClass.getDeclaredMethod(statusReader, ContextWrapper.class);
		read.setAccessible(true);
		return (PlaylistStatus) read.invoke(null, context);
	}

	/** Expands Audio217085's track arrays from a template, as its screen does. */
	private void expand() throws Exception {
		// The template's name and id flow into the expanded playlist: the test checks the loaded
		// playlist's folder against this name and the loaded broadcast's PLAYLIST_ID against this
		// id.
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
		template.name = "Audio217085/playlist_2";
		template.id = "com.selbetro.campursari.mp3.terbaru.Audio217085";
		Method set = managerClass.getDeclaredMethod(setter, Playlist.class);
		set.setAccessible(true);
		set.invoke(null, template.build());
		// Every manager expands Audio217085's arrays; SAVE_AFTER_EXPANDING makes it write FILE,
		// which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		handle(new Intent(prefix + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio217085_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio217085_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio217085_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio217085_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	/**
	 * MAX_AGE_MILLISECS bounds how old the saved file may be: 86400000 ms is 24 hours, while 1 ms
	 * with a 5 ms sleep forces STALE.
	 */
	private Intent load(long maxAge) {
		return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void expandsFromTheServerSavesAndLoadsBack() throws Exception {
		expand();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
		assertEquals(PlaylistStatus.SAVED, status());

		// Index 2 because the expand already produced PLAYLIST_EXPANDED at 0 and PLAYLIST_SAVED at
		// 1.
		handle(load(86400000L));
		assertEquals("PLAYLIST_LOADED", broadcasts.names().get(2));
		assertEquals("com.selbetro.campursari.mp3.terbaru.Audio217085", broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		// The getter name is derived by text: "setCurrentPlaylist" becomes "getCurrentPlaylist";
		// it is static and takes no arguments.
		Playlist loaded = (Playlist) managerClass.getDeclaredMethod(setter.replace("set", "get"), new Class<?>[0]).invoke(null);
		assertEquals(6, loaded.size());
		assertEquals("Tembang Satu", loaded.getItem(4).title);
		assertEquals("http://127.0.0.1:8765/tembang_2.wav", loaded.getItem(5).uri);
		assertEquals("Audio217085/playlist_2", loaded.folder);
	}

	@Test
	public void staleOrMissingFileIsNotLoaded() throws Exception {
		context.deleteFile(FILE);
		handle(load(86400000L));
		// prefix + "broadcast." is prefix.length() + 10 characters, so the substring leaves
		// "PLAYLIST_NOT_LOADED".
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts.last().getAction().substring(prefix.length() + 10));
		assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		expand();
		Thread.sleep(5);
		handle(load(1));
		// Index 3: NOT_LOADED at 0, then the expand's EXPANDED at 1 and SAVED at 2.
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts.names().get(3));
		assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());
	}

	@Test
	public void unreachableEntryEndsInErrorExpanding() throws Exception {
		// With the server down the expansion cannot fetch, so only ERROR is broadcast, with no
		// EXPANDED or SAVED.
		StubServers.stop();
		expand();
		assertEquals(Arrays.asList("ERROR"), broadcasts.names());
		assertEquals("ERROR_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void cancelEndsTheNextLoadAsCancelled() throws Exception {
		// CANCEL goes through onStartCommand, the path startService takes, not through handle; the
		// LOAD after it then ends as CANCELLED_LOADING with a single ERROR broadcast.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		ShadowLooper.idleMainLooper();
		handle(load(0));
		assertEquals(Arrays.asList("ERROR"), broadcasts.names());
		assertEquals("CANCELLED_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}
}
