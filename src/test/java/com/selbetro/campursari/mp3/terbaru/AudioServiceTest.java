/*
 * Drives AudioService directly in Robolectric. Two track addresses are registered with
 * ShadowMediaPlayer, and every local broadcast of the service is recorded. The service is created,
 * bound with the START action the screens use, and reached through the binder's reference. Tests
 * send actions to onStartCommand and idle the main looper so that posted work and broadcasts run.
 * They then read the result from the last state broadcast and from the playlist.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix of every extra key, so "STATE" is read from the key EXTRA + "STATE".
	 */
	private static final String EXTRA = "com.selbetro.campursari.mp3.terbaru.extra.";
	private static final String FIRST = "http://127.0.0.1:8765/tembang_1.wav";
	private static final String SECOND = "http://127.0.0.1:8765/tembang_2.wav";

	private AudioService service;
	private Broadcasts broadcasts;
	private Playlist playlist;

	@Before
	public void setUp() {
		for (String url : new String[] { FIRST, SECOND }) {
			// MediaInfo(1000, 0) gives each track a duration of 1000 ms and no preparation delay,
			// so idling 1100 ms passes a track's end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// Registered before the service is created, so its first broadcasts are recorded.
		broadcasts = new Broadcasts(RuntimeEnvironment.getApplication(), AudioService.BROADCAST_STATE_CHANGED,
				AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
				AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
		// Bound as the screens bind it, with the START action.
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// Binds with the START action and player type 0, and takes the service instance from the
		// binder's serviceReference.
		service = (AudioService) ((ServiceBinder) created.onBind(new Intent(AudioService.ACTION_START)
				.putExtra(EXTRA + "PLAYER_TYPE", 0))).serviceReference.get();
		// Carries the id and asset folder of the Audio217085 screen, which the notification intent
		// and the manager test depend on.
		playlist = new Playlist.PlaylistBuilder("com.selbetro.campursari.mp3.terbaru.Audio217085", "Audio217085/playlist_2")
				.addTracks(new String[] { FIRST, SECOND }, new String[] { "One", "Two" }, new String[] { "", "" },
						new String[] { "remote", "remote" }).build();
	}

	/**
	 * A track index of -1 is used for actions that name no track.
	 */
	private void send(String action, int trackIndex) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Scans every recorded broadcast so the latest state wins, and gives null if no state was
	 * broadcast.
	 */
	private String lastState() {
		String state = null;
		for (Intent intent : broadcasts.received) {
			if (intent.getAction().equals(AudioService.BROADCAST_STATE_CHANGED)) {
				state = intent.getStringExtra(EXTRA + "STATE");
			}
		}
		return state;
	}

	@Test
	public void playsTheListAndMovesOnAtCompletionAndOnNext() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// The first play broadcasts a state change, then the track change, a second state change
		// and the now-playing text, in that order.
		assertEquals(Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED"), broadcasts.names());
		assertEquals("Playing", lastState());
		assertEquals("One", broadcasts.last().getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("One", shadowOf(notification).getContentTitle());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.selbetro.campursari.mp3.terbaru.Audio217085", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		// 1100 ms is past the 1000 ms duration, so the first track completes and playback moves to
		// the second.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// Next from the last track goes back to index 0 and keeps playing.
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());
	}

	@Test
	public void pausesSeeksResumesAndStops() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		send(service.getPauseAction(), -1);
		assertEquals("Paused", lastState());
		assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);

		// The seek is broadcast with its position, and the paused player keeps the position for
		// the resume.
		service.seekTo(500);
		ShadowLooper.idleMainLooper();
		assertEquals(500, broadcasts.last().getIntExtra(EXTRA + "SEEK_POSITION", 0));
		assertEquals(500, service.getCurrentPosition());

		send(service.getPlayAction(), -1);
		assertEquals("Playing", lastState());
		assertEquals(500, service.getCurrentPosition());

		send(service.getStopAction(), -1);
		assertEquals("Stopped", lastState());
		// After stop the duration reads -1.
		assertEquals(-1, service.getDuration());
		assertTrue(service.isStopped());
	}

	@Test
	public void lastTrackEndsPlaybackUnlessRepeating() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		// With no repeat, completing the last track stops playback.
		assertEquals("Stopped", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Repeat-all makes the completion of track 1 wrap to index 0.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void unplayableTrackIsReportedAsError() {
		// No media info is registered for this address, so preparing the player fails. The error
		// message starts with the track's title.
		playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] { "http://127.0.0.1:8765/missing.wav" },
				new String[] { "Missing" }, new String[] { "" }, new String[] { "remote" }).build();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		assertEquals("Stopped", lastState());
		assertTrue(broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Missing"));
	}

	@Test
	public void playOfAnotherScreensListLoadsItThroughItsManager() throws Exception {
		StubServers.start();
		Audio217085_PlaylistManager.setCurrentPlaylist(playlist);
		Audio217085_PlaylistManager manager = Robolectric.buildService(Audio217085_PlaylistManager.class).create().get();
		// Saves the playlist under the file name the load intent will read.
		manager.onHandleIntent(new Intent(Audio217085_PlaylistManager.getActionPrefix() + "action.SAVE")
				.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217085_playlist.json"));

		Intent load = Audio217085_PlaylistManager.createLoadIntent(service, "Audio217085_playlist.json");
		// The play names a playlist id and a PendingIntent for loading it. The service fires that
		// intent and plays index 1 once the list arrives.
		service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 7, load, 0)), 0, 1);
		// The fired intent is caught as a started service, and the test runs the manager's handler
		// on it by hand.
		Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Audio217085_PlaylistManager.getActionPrefix() + "action.LOAD", fired.getAction());
		manager.onHandleIntent(fired);
		ShadowLooper.idleMainLooper();
		// The service now holds the loaded playlist and plays its second track.
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
