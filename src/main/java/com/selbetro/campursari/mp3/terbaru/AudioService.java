/*
 * Runs the player as a service that is both started and bound. onStartCommand dispatches the
 * action intents, and play and prepare load the current playlist item into a fresh MediaPlayer.
 * The player's prepared, completion and error callbacks then move the state on. Every state change
 * is mirrored into the playlist and broadcast locally. A PLAY for a playlist the service lacks
 * fires that playlist's load intent, and the static onPlaylistLoaded hook, reached through
 * instance, starts playback on the main thread.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the items of a screen's playlist with MediaPlayer, started by the screens' action intents
 * and bound for its state. It reports through local broadcasts and keeps a notification while a
 * track is loaded, whose tap opens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.selbetro.campursari.mp3.terbaru.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the PlaylistManagers' hooks. */
	private static volatile AudioService instance;

	/** Counts the playback errors since a screen last handed a list over. */
	public int errorCount;

	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/** The item the player holds. */
	private AudioItem playerItem;
	/**
	 * True only between onPrepared and the next releasePlayer; the getters and seekTo check it so
	 * they never call a player that is not ready.
	 */
	private volatile boolean prepared;
	/** A PLAY for a playlist that its manager is loading: its id and the track to play. */
	private String awaitedPlaylistId;
	private int awaitedTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// Only a true result from next loads a new track; otherwise nothing changes.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				prepare();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous is called only on a non-empty list, and its result is not checked, so
			// prepare reloads the current item whether or not the index moved.
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				prepare();
			}
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it, since each
		// command carries its own action.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names a playlist the service doesn't hold fires that playlist's load intent, and
	 * plays once its manager hands the loaded list to onPlaylistLoaded.
	 */
	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Only a PLAY that carries both an id and a load intent, for a playlist other than the one
		// held, waits; any other PLAY plays from the held list at once.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The awaited fields are written under the service's lock because onPlaylistLoaded and
			// onPlaylistExpanded read them on whatever thread the PlaylistManager calls from.
			synchronized (this) {
				awaitedPlaylistId = playlistId;
				awaitedTrackIndex = index;
			}
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				broadcastError(e.toString());
			}
			return;
		}
		play(index);
	}

	/**
	 * Plays the item at the index, or the current one for -1; resumes when it is the paused item.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// An index out of range, such as -1, falls back to the current index, or to 0 when
			// that is invalid too; for example -1 with current index 4 of 6 plays item 4.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Resuming needs a prepared player that holds the very track asked for; otherwise the
		// track is loaded from scratch.
		if (state == PlaybackState.Paused && prepared && AudioItem.areSameTrack(playlist.getItem(index), playerItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		prepare();
	}

	/** Loads the playlist's current item into a new player. */
	private void prepare() {
		AudioItem item = playlist.getCurrentItem();
		// Each track gets a new MediaPlayer, and the old one is released first, which also clears
		// prepared.
		releasePlayer();
		player = new MediaPlayer();
		playerItem = item;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist's folder when it has one: folder "music"
				// and uri "a.mp3" open "music/a.mp3".
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor asset = getAssets().openFd(path);
				try {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				} finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource has
					// returned.
					asset.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			errorCount++;
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(item.title + ": " + e.getMessage());
			return;
		}
		// The track-changed broadcast and the foreground notification go out before prepareAsync,
		// so listeners see Preparing while the data loads.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		showNotification(item);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// prepared is set before start, so anything that reacts to the state broadcast already
		// sees a ready player.
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		AudioItem item = getCurrentItem();
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, item != null ? item.title : ""));
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// When the playlist reports no next item, the service stops and leaves the foreground.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			prepare();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Returning true tells MediaPlayer that the error is handled, so onCompletion is not
		// called after it.
		errorCount++;
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_playing_track, what, extra));
		return true;
	}

	private void pause() {
		// A pause in any state other than Playing is ignored, which also keeps player from being
		// touched while it is null.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopForeground(true) also removes the notification that prepare showed.
		stopForeground(true);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist current = playlist;
		if (current != null) {
			current.playerState = newState;
		}
		// EXTRA_PLAYER_TYPE is always 0 from this service.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so receivers must list that category in their
		// filters to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Shows the playing track; a tap opens the screen that owns the playlist, whose id is its class
	 * name.
	 */
	private void showNotification(AudioItem item) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 on; creating a channel that already exists only
		// updates its name.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(item.title)
				.setOngoing(true);
		try {
			// Class.forName resolves playlist.id as a class name; a null id throws
			// NullPointerException, which is caught along with the not-found case.
			Intent open = new Intent(this, Class.forName(playlist.id)).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (ClassNotFoundException | NullPointerException e) {
			// A playlist not owned by a screen opens nothing.
		}
		Notification notification = builder.build();
		// startForeground is called for each new track with the same id, so the one notification
		// is replaced rather than stacked.
		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Called by a PlaylistManager with a playlist it loaded; plays it when a PLAY waits for it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) {
			return;
		}
		// The id check and the clearing happen under the lock, so two loads of the same playlist
		// start playback only once.
		synchronized (service) {
			if (loaded.id == null || !loaded.id.equals(service.awaitedPlaylistId)) {
				return;
			}
			service.awaitedPlaylistId = null;
		}
		// Playback is posted to the main looper, so the playlist swap and the player calls run on
		// the same thread as onStartCommand.
		new Handler(service.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				service.setPlaylist(loaded);
				service.play(service.awaitedTrackIndex);
			}
		});
	}

	/**
	 * Called by a PlaylistManager when a playlist was expanded anew: a PLAY that waits for that
	 * playlist gives up, as the screen hands the new list over itself.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		AudioService service = instance;
		if (service != null && expanded != null) {
			synchronized (service) {
				// Only a wait for the matching id is cleared; a wait for another playlist is left
				// in place.
				if (expanded.id != null && expanded.id.equals(service.awaitedPlaylistId)) {
					service.awaitedPlaylistId = null;
				}
			}
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		Playlist current = playlist;
		return current != null ? current.getCurrentItem() : null;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public int getCurrentPosition() {
		// -1 means there is no prepared player, here and in getDuration.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return state != PlaybackState.Stopped && item != null ? item.title : "";
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True while the current item plays from the network. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// Only the Playing state counts, so a paused or preparing remote item is not streaming.
		return state == PlaybackState.Playing && item != null && item.isRemote();
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			// The position is broadcast only for a prepared player; otherwise the seek is dropped.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist current = playlist;
		// Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
		// nothing.
		return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		Playlist current = playlist;
		if (current != null) {
			current.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist current = playlist;
		return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether binding alone starts playback. Here only the action intents start it, so autoplay is
	 * always off, as the screens ask.
	 */
	public void setAutoPlay(boolean autoPlay) {
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
