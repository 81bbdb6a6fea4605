/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or loaded and expanded by the Audio217087_PlaylistManager service,
 * whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so the UI only follows service broadcasts between those two calls. Long-press menu actions
 * on a track map to playback, caching, sharing, a track info dialog and ringtone setting after
 * permission flows. Shuffle and repeat modes are stored in SharedPreferences and copied onto both
 * the displayed and the service playlist.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as both TrackListAdapter callbacks.
 * refreshTrackList hands this activity to the adapter, so row taps arrive in onTrackSelected and
 * context menu requests arrive in onCreateTrackContextMenu.
 */
public class Audio217087 extends AndromoActivity implements
    View.OnClickListener,
    TrackListAdapter.TrackSelectListener,
    TrackListAdapter.TrackMenuListener
{
	// This is a handle so that we can call methods on our service
	private AudioService audioService;
	/**
	 * Set by cacheConnection. Whenever it is null, the download and delete actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	/**
	 * True while the track info dialog (id 2) is open. It is saved with the instance state, and on
	 * recreation it makes onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched while progress dialog 3 is shown. It is saved as a
	 * parcelable, and when it is present after a restore onCreate also loads with a maximum age of
	 * 0.
	 */
	AudioItem gettingInfoItem;
	/**
	 * The last stream address whose metadata fetch ended as unparsable or unreachable. isNewHtml
	 * compares against it so that the same stream is not queried again. It is kept across
	 * recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private boolean configRetained;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * serviceBound becomes true only once audioConnection connects. bindRequested is set as soon
	 * as bindService is called. onStop unbinds when either flag is set, and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Receives the AudioService binding and reconciles the service's playlist with the one shown
	 * in the list.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose serviceReference yields the service. The null
			// checks below cover a reference that has already been cleared.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The seek bar, times and title are refreshed first, so they reflect the service state
			// as soon as the binding exists.
			updateProgressUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				// Use the playlist held by the service when it matches the displayed one
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds the same playlist, its object is adopted, so
					// the list shows the service's current index and order. Auto play is switched
					// off and the error count reset, so the service does not jump ahead on its
					// own.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Set current audio service playlist using the displayed one
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				// A pending AutoPlayTrack index from the launch intent is used once here and then
				// set back to -1, so refreshTrackList will not play it a second time.
				// autoPlayFirst instead plays index 0.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// Icons are refreshed after binding because getShuffleMode and getRepeatMode can fall
			// back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Once the cache service is bound, it is pointed at the shared "audio_cache.dat" file, and any
	 * per-activity "Audio217087_cache.dat" entries are merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio217087_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceBinding = null;
		}
	};
	// Toggles the current time text while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the current time view between visible and invisible, so repeated runs
			// make it blink. stopStatusBlink stops the controller and makes the view visible
			// again.
			if (currentTimeView != null) {
				if (statusBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first blink tick hides the time and the next one shows it.
	 */
	private boolean statusBlinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio217087.CacheSyncTask cacheTask;

	private View trackInfoView;
	/**
	 * The trackInfo strings hold the text for dialog 2. They are filled by fillTrackInfo or by the
	 * TrackInfoListener callback and saved in the instance state, so a recreated dialog shows the
	 * same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by the result callbacks.
	 */
	MetadataTask trackInfoTask;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager. It decides between loading or expanding and building the playlist
	 * directly, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	private static boolean initialized = true;

	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex carry a
	 * ringtone request across permission dialogs, the settings screen and the system permission
	 * callback. A value of -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These defaults stay until applyToolbarColors replaces both colours from the toolbar theme or
	 * from the swatch text colour.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Reset to false in onCreate. When it is true, index 0 is played once the service connects or
	 * the list refreshes.
	 */
	private boolean autoPlayFirst;

	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * restored from the saved state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was requested before the refresh menu item existed.
	 * onCreateOptionsMenu then starts the progress once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Formats a song to list the title followed by album, year and artist in
	 * parentheses when any of them is present. If there is no title the uri is used.
	 * For web items the uri is appended after the title text.
	 *
	 * @param item the AudioItem to create the text for
	 * @return formatted String indicating what is being listened to
	 */
	private String formatTrackText(AudioItem item) {
		// The text is built as title, then album, year and artist in that order inside
		// parentheses. For example, title "Intro", album "A" and artist "B" with no year give
		// "Intro (A, B)". With no title the uri is used, and with no uri either an empty string is
		// used.
		String trackInfo = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Get rid of any annoying null references for missing metadata fields
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;

				String trackText = title;
				// For example, with no album, year "1999" and artist "X", the year branch gives
				// "Intro (1999, X)". With only an artist the result is "Intro (X)".
				if (hasAlbum || hasArtist || hasYear) {
					trackText += " (";
					if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
						if (hasArtist) {
							trackText += ", " + artist;
						}
					} else if (hasYear) {
						trackText += year;
						if (hasArtist) {
							trackText += ", " + artist;
						}
					} else if (hasArtist) {
						trackText += artist;
					}
					trackText += ")";
				}

				if (item.isRemote()) {
					// For remote items the uri follows the text after one space, so a shared
					// message shows where the stream lives.
					trackText = (trackText.length() > 0 ? trackText + " " : trackText) + item.uri;
				}

				trackInfo = trackText;
			} else {
				String trackText = item.uri;
				if (trackText != null && trackText.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		// Whatever was built is inserted into the listening_to format string, including an empty
		// result.
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Requests permission to write to external storage and if it's granted, sets the item as a ringtone,
	 * notification or alarm sound.
	 *
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param itemIndex position in playlist to set as the item to use
	 */
	private void setAudioWithPermission(final int requestCode, final int itemIndex) {
		// The request is stored before any dialog is shown, so the dialog listeners and
		// onRequestPermissionsResult know which action and which item to continue with.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// All audio file types require WRITE_EXTERNAL_STORAGE permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
							// Only OK goes on to the system permission request, passing the stored
							// code, which comes back in onRequestPermissionsResult.
							case -1:
								ActivityCompat.requestPermissions(Audio217087.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case -2:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				// showConfirmDialog uses this one listener for both buttons, so the value of which
				// is what tells OK from Cancel.
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Audio217087.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				// Result of the request is handled by onRequestPermissionsResult() callback
			}
		} else {
			// The permission is already held, so the action runs now. Codes 1, 2 and 3 map to the
			// RingtoneManager ringtone, notification and alarm types. Any other code does nothing,
			// and in every case the pending request is cleared afterwards.
			switch (requestCode) {
				case 3:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 1:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Turns AudioService broadcasts into seek bar, time, title, button and blink updates on this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing the displayed playlist, so
			// events about another playlist leave this screen alone.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.STATE");
				intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
				// throws for an unknown name and also for a null one.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// seekBar is looked up again here because onStop sets it to null.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopStatusBlink();

						// When playback stops, the title is blanked unless it already shows the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}
				// All rows are rebound so that their look follows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, which is the case after
				// onStop until updateProgressUi looks it up again.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			} else if ("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.NOW_PLAYING_TEXT");
				// Empty text is shown as no_track. While the service is stopped, a non-empty text
				// is replaced by "" unless the title already reads no_track, so a stopped player
				// does not show a stale track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the displayed
	 * one, a failed load starts an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is checked against the old displayed playlist before it is swapped. The
				// service is given the new playlist only when it holds no playlist or the same
				// one, so a load never replaces something else the service is playing.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// The current modes are read before the swap and copied onto the loaded playlist,
				// so loading does not change what the user has chosen.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio217087_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// After a load the playlist is handed back to the manager to be saved,
					// together with the copied modes.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateProgressUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio217087_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The refresh progress ends whether or not the manager provided a playlist.
				stopRefreshProgress();
			} else if ("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText hides the field of the same name. It holds the STATUS
				// extra, which must be the name of a PlaylistStatus constant, since valueOf throws
				// otherwise.
				String statusText = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio217087_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the playlist manager to load "Audio217087_playlist.json", accepting a saved copy no
	 * older than maxAgeMillis. For example, 24L * 60L * 60L * 1000L is 86,400,000 ms, one day. The
	 * outcome arrives as one of the broadcasts PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.action.LOAD", null,
				this, Audio217087_PlaylistManager.class);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217087_playlist.json");
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. On return the setting is
		// checked again. If it was granted, the pending action resumes through
		// setAudioWithPermission, which next checks the storage permission. Otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setAudioWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play always hands the displayed playlist to the service first, so it plays what the
			// list shows. It starts at the playlist's current index, or at 0 when there is no
			// playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist, it is told to move to the previous or
				// next track. Otherwise only the displayed playlist's cursor moves and the rows
				// refresh, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button switches between SEQUENTIAL and SHUFFLE and confirms the
				// change with a toast.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
				// a toast for each step.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// onCreateTrackContextMenu adds each entry with the playlist index as its item id and the
		// action as its group id. An id of -1 therefore cannot be one of these entries.
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// Group 6 records the item and opens progress dialog 3. onPrepareDialog for that
			// dialog starts the actual metadata fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						gettingInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Groups 1 to 3 first need the system write settings permission, which is asked for
			// through the settings screen when missing. setAudioWithPermission then checks the
			// storage permission before setting the sound.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (shareTrackEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							String text = formatTrackText(item);
							// When the formatted text is empty, the message falls back to the app
							// name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Group 19 deletes the cached file directly when the cache service is bound, and
			// otherwise sends it a DELETE intent with the item's uri.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			// Group 18 resets the item's cached size to 0. If it is the service's current item in
			// the same playlist, playback also seeks to 0 with auto play off. Rows refresh only
			// when one of these paths ran.
			case 18:
				if (audioService != null && playlist != null) {
					boolean downloadRestart = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemIndex), 0);
						}
						downloadRestart = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemIndex), 0);
						downloadRestart = true;
					}
					if (downloadRestart) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Groups 17 and 16 stop or pause only when the chosen row is the service's current
			// track in the same playlist.
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Group 13 cancels a running download, but only when the cache service is bound.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Group 12 downloads without playing. Live streams and items that are not downloadable
			// are skipped.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(item.uri);
							} else {
								Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", item.uri);
								intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Group 11 downloads the item and plays it afterwards. A PLAY intent for this index is
			// wrapped in a PendingIntent that the cache service fires once the download ends. It
			// carries the playlist id, the manager's action prefix, a second PendingIntent for the
			// manager's load request, and the title.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent takes a fresh request code from IdGenerator.
							// Intents that differ only in their extras would otherwise match an
							// earlier PendingIntent and reuse it.
							int notificationId = IdGenerator.next();
							Playlist queuePlaylist = playlist;
							String trackTitle = item.title;

							// Create PendingIntent that plays the track once it is downloaded
							Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", itemIndex);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
							if (queuePlaylist != null) {
								intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_ID", queuePlaylist.id);
							}
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
									Audio217087_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio217087_PlaylistManager.createLoadIntent(this, "Audio217087_playlist.json");
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent queuedIntent = PendingIntent.getService(this, notificationId,
									intent, 0);

							if (queuedIntent != null) {
								if (cacheService != null) {
									cacheService.downloadItem(item.uri, false, true, queuedIntent);
								} else {
									Intent downloadIntent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI",
											item.uri);
									downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT",
											queuedIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports true, including groups whose checks ended up doing nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean getTrackInfo;
		super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio217087_activity_title);

		// The controls stub is inflated with R.layout.music_controls. Passing NO_ID leaves the
		// inflated root with the id from its own layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The audio_main layout must contain R.id.recycler, because it is used below without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Filled once with the theme colour from AppUtils and later passed back to
		// AppUtils.getAppName.
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		getTrackInfo = false;
		// Restores the dialog and fetch state. A pending gettingInfoItem or an open info dialog
		// makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			getTrackInfo = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			this.gettingInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.gettingInfoItem != null) {
				getTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState
					.getString("StatusText");
			// A restored status text is shown at once, so the title does not go blank after
			// rotation.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names an index to play once the service connects or the list
			// refreshes, and -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded with a maximum age of one
		// day, or 0 while track info is involved. Otherwise the playlist is built straight from
		// the resource arrays. When the manager is busy, the result will arrive as a broadcast,
		// and progress is shown if it is expanding.
		if (!Audio217087_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio217087_track_types,
					R.array.Audio217087_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || getTrackInfo) ? 0 :
						24L * 60L * 60L * 1000L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio217087/playlist_3";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio217087_track_files,
						R.array.Audio217087_track_titles,
						R.array.Audio217087_track_descriptions,
						R.array.Audio217087_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			// The expandable flags are recomputed only on a fresh start. After recreation the
			// restored values stay.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio217087_track_types,
						R.array.Audio217087_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio217087_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			// Dialog 2 inflates a new audio_track_info view each time it is created. trackInfoView
			// is kept for onPrepareDialog and for saving the scroll position. Both OK and cancel
			// clear showingTrackInfo.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			}
			break;
			case 3: {
				// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
				// task and removes the dialog, but only when a task is still set.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel task and dismiss dialog
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept for startRefreshProgress and stopRefreshProgress. A progress
		// request made before the menu existed is honoured here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled and the references are dropped. The service is only
		// forgotten here, because unbinding happens in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;
			// The shuffle entries leave handled false, so super.onOptionsItemSelected also
			// receives them. The repeat entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// The list position is saved before expansion, so the refreshed list can scroll back
			// to it.
			case R.id.refresh: {
				// Save the list position before expanding
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Sharing prefers the service's now-playing text when the service is prepared, adding
			// the uri for remote items. Otherwise it uses the displayed playlist's current item.
			// With nothing to say, it falls back to the app name.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (item.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem item = playlist.getCurrentItem();
						text = formatTrackText(item);
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
			}
			break;
			default:
				handled = false;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and player state on every pause, so a later refreshTrackList can
		// scroll back to it.
		saveListPosition();
		configRetained = false;

	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2: {
				// Each info section (artist, album, year, shoutcast, description) shows its
				// heading, line and text only when its string is non-empty, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// Artist info
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					// Album info
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					// Year info
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					// Shoutcast info
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					// Description info
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case 3: {
				// The fetch is chosen by item type. Live streams use ShoutcastInfoTask unless
				// their uri is the last bad one. Assets use AssetInfoTask on the opened file
				// descriptor. Any other item uses StreamInfoTask. Every result is posted through
				// handler to replace dialog 3 with dialog 2.
				final AudioItem gettingInfoItem = this.gettingInfoItem;
				if (gettingInfoItem != null) {
					if (gettingInfoItem.type.isLiveStream()) {
						if (isNewHtml(gettingInfoItem.uri)) {
							this.gettingInfoItem = gettingInfoItem;
							ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
								@Override
								public void onMetadataLoaded(LoadedItem metadata) {
									showTrackInfo(gettingInfoItem, metadata);
								}

								@Override
								public void onError(String url, int code) {
									// Only codes -3 and -1 keep the URL in lastBadHtml, so it is not
									// fetched again.
									if ((code == ShoutcastInfoTask.ERROR_UNPARSABLE) || (code == ShoutcastInfoTask.ERROR_UNREACHABLE)) {
										lastBadHtml = url;
									}
								}
							};
							ShoutcastInfoTask downloadCallbacks = new ShoutcastInfoTask(callback);
							trackInfoTask = downloadCallbacks;
							downloadCallbacks.execute(new String[]{gettingInfoItem.uri});
						} else {
							// A stream whose metadata already failed is shown at once with empty
							// metadata, without another request.
							showTrackInfo(gettingInfoItem, LoadedItem.empty());
						}
					} else {
						this.gettingInfoItem = gettingInfoItem;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								// The task state is cleared right away, and the dialog work is
								// posted. A missing title falls back to the item's title, and
								// missing info gives empty artist, album and year.
								trackInfoTask = null;
								Audio217087.this.gettingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											String title = info != null ? info.title : null;
											trackInfoTitle = title != null && title.length() > 0 ? title
													: gettingInfoItem.title;
											trackInfoAlbum = info != null ? info.album : "";
											trackInfoArtist = info != null ? info.artist : "";
											trackInfoYear = info != null ? info.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = gettingInfoItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (gettingInfoItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = gettingInfoItem.uri;
                                String path = (playlist != null) ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    // With a playlist folder, the asset path is prefixed. For
                                    // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.gettingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(gettingInfoItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
						} else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{gettingInfoItem.uri});
						}
					}
				} else {
					// Without an item, the progress dialog is removed and a toast explains that no
					// info is available.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio217087.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked entries in the shuffle and repeat submenus are set from the current modes
		// each time the menu is prepared.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeItem = shuffleMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from setAudioWithPermission, and the item comes from pendingItemIndex.
		// An empty result array means the request was cancelled. The pending request is cleared
		// after every result, whatever its code.
		switch (requestCode) {
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
		// and a SAVED status loads the saved copy with a maximum age of one day.
		if (playlistExpandable) {
			AdHelper2.onActivityRestart();
			PlaylistStatus status = Audio217087_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState. This bundle will be
		// passed to onCreate if the process is killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		if (gettingInfoItem != null) {
			savedInstanceState
					.putParcelable("GettingTrackInfo", gettingInfoItem);
		}
		savedInstanceState
				.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise
		// TrackInfoScrollY is not written, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState
				.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState
				.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState
				.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState
				.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState
				.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState
				.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState
				.putString("StatusText", statusText);
	}

    @Override
    public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when it is null. onStop unregisters it and sets it back
		// to null, so every onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter mediaFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED");
			mediaFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED");
			mediaFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED");
			mediaFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR");
			mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, mediaFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Resets or fills the progress UI right away. Until the service connects, it shows the
		// no_track state.
		updateProgressUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio217087_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding happens only when bound or a bind is pending, since unbinding a connection that
		// was never bound throws IllegalArgumentException.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, so the next update looks them up again. The refresh
		// progress is also collapsed.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch was found, and the controls background is then left unchanged. The
		// text colour is applied either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indices are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Menu entries use the row index as their item id, and groups 6, 1, 2, 3 and 4 match
		// onContextItemSelected. The ringtone entry also needs telephony, because hasPhoneService
		// treats a device without it as unable to use ringtones.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Updates the indicator icon for indicating if the playlist is set to
	 * repeat a single song, all songs, or neither, depending on the mode provided.
	 *
	 * @param mode the desired repeat mode
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// Any other mode falls into OFF. ALL_TRACKS uses the same drawable as OFF, so only the
			// primary tint sets it apart.
			switch (mode) {
				default:
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Updates the indicator icon for indicating if the playlist is set to
	 * play songs in order or shuffled, depending on the mode provided.
	 *
	 * @param mode the desired shuffle mode
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE keeps the current drawable and only switches it to the primary tint.
			switch (mode) {
				default:
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE: {
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Sets the shuffle mode on the displayed and the service playlist, stores it and shows the text.
	 *
	 * @param mode the new shuffle mode
	 * @param text the text to show in a toast, or null
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		// The displayed playlist is reshuffled every time SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when there is no displayed playlist or
			// hasSameOrder reports a different order. This avoids a second shuffle of an order both
			// already share.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		// The rows show the new order at once.
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored under "PLAYLIST_MODE", which getStoredShuffleMode reads.
				// commit writes it synchronously before the toast is shown.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Sets the repeat mode on the service and the displayed playlist, stores it and shows the text.
	 *
	 * @param mode the new repeat mode
	 * @param text the text to show in a toast, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		// The service's mode is set through its setter, and the displayed playlist's field
		// directly. The result is stored under "REPEAT_MODE".
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private SharedPreferences getAudioPreferences() {
		// This shared preference file holds the shuffle and repeat modes. The list position goes
		// to the activity's own getPreferences file instead.
		return getSharedPreferences("com.selbetro.campursari.mp3.terbaru.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// The stored name must be a RepeatMode constant, since valueOf throws otherwise. With
			// nothing stored, OFF is returned, so null comes back only when no preferences object
			// exists.
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Gets the repeat mode stored in preferences, falling back to the playlist or the service.
	 * @return RepeatMode value representing the saved mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Because the stored lookup already defaults to OFF, the playlist and service fallbacks
		// are reached only when getAudioPreferences returns null.
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Gets the shuffle mode stored in preferences, falling back to the playlist or the service.
	 * @return ShuffleMode value representing the saved mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, a missing stored value already gives SEQUENTIAL, so the fallbacks apply
		// only when there is no preferences object.
		Playlist.ShuffleMode mode = getStoredShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies toolbar colors.
	 * @param accentColor the color to set the text to, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarColors(int accentColor) {
		// With -1, the primary colour comes from the toolbar theme's primary text colour, if the
		// theme defines one. Otherwise the given colour is used as is.
		if (accentColor == -1) {
			int widgetTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (widgetTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, widgetTheme));
			}
		} else {
			primaryColor = accentColor;
		}

		// The secondary colour starts equal to the primary one and is then derived from the
		// toolbar theme, based on that primary colour.
		secondaryColor = primaryColor;
		int widgetTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (widgetTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, widgetTheme), primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(primaryColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Also update the shuffle and repeat icons
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}

	}

	private int toolbarColor;
	private String statusText;

	/**
	 * Checks each playlist item's cache record against the files on disk and the service's
	 * playback state, and returns whether anything changed. The activity field must be assigned
	 * before execute(), because doInBackground reads the playlist and services through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio217087 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean updated = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CachePolicy.isCacheEnabled();
				boolean autoDownloadEnabled = CachePolicy.isDownloadAllowed();
				AudioItem item;
				String uri;
				boolean matchesCurrent;
				if (activity.audioService != null) {
					// When the service is playing a different playlist, the current track is
					// compared against AudioItem.empty(), so no row counts as current.
					boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							matchesCurrent = item.isSameTrack(currentTrack);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem =
										activity.cacheService.getCacheItem(uri);
								// A downloaded flag is cleared when storage is unavailable or the
								// file is missing. A DOWNLOADED state without the flag gets the
								// flag back if the file exists, and is reset to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;
								// Queued items start downloading when automatic downloads are
								// allowed. A PLAYING or STREAMING record for any item that is not
								// the service's current track becomes STOPPED.
								if (autoDownloadEnabled && (currentState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING ||
										currentState == CacheItem.CacheState.STREAMING) &&
										(!isPlayingCurrentPlaylist || !matchesCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item's record follows the service. Playing gives
							// STREAMING or PLAYING, paused gives PAUSED, and any other state
							// leaves the record unchanged.
							if (isPlayingCurrentPlaylist && matchesCurrent) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									state = null;
								}
								if (state != null) {
									activity.cacheService.setItemStatus(uri, state);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run, and playback states
					// are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem =
										activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Object results) {
			// doInBackground returns an autoboxed Boolean. Rows are refreshed only when something
			// changed and the task was not cancelled.
			Boolean updated = (Boolean) results;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stays -1 until onCreate reads the theme colour.
	 */
	int themeColor = -1;

	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Checks whether the given stream address differs from the last one whose metadata html was bad.
	 *
	 * @param html the stream address to check
	 * @return true if the address is not null and not the last bad one
	 */
	private boolean isNewHtml(String html) {
		// A null address counts as not new, so null uris are never queried.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Checks whether the cached file with the given name exists.
	 *
	 * @param fileName the name of the cached file
	 * @return true if the cache service is bound and the file exists
	 */
	private boolean cachedFileExists(String fileName) {
		// The file name is resolved to a path by the cache service. An empty name, or no bound
		// cache service, counts as missing.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Fills the track info fields from the item and the stream metadata.
	 *
	 * @param item the AudioItem to describe
	 * @param loadedItem the stream metadata, or null if there is none
	 */
	private void fillTrackInfo(AudioItem item, LoadedItem loadedItem) {
		String metadata;
		// Compared by identity with LoadedItem.empty(). Real metadata gives a title such as the
		// item title, two line separators, then the song title, followed by five status lines. A
		// streamStatus of 0 is shown as offline.
		if (loadedItem != null && loadedItem != LoadedItem.empty()) {
			String separator = System.getProperty("line.separator");

			trackInfoTitle = (loadedItem.getSongTitle().length() > 0
					? item.title + separator + separator + loadedItem.getSongTitle()
					: item.title);
			metadata = getString(loadedItem.streamStatus != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + separator;
			metadata += getString(R.string.metadata_current_listeners, loadedItem.currentListeners,
					loadedItem.uniqueListeners) + separator;
			metadata += getString(R.string.metadata_peak_listeners, loadedItem.peakListeners) + separator;
			metadata += getString(R.string.metadata_max_listeners, loadedItem.maxListeners) + separator;
			metadata += getString(R.string.metadata_bitrate, loadedItem.bitrate);
		} else {
			trackInfoTitle = item.title;
			metadata = "";
		}
		trackInfoShoutcast = metadata;
		// Stream info has no artist, album or year, so these are blanked, and any earlier values
		// do not show up in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for the item.
	 *
	 * @param lastItem the AudioItem to show
	 * @param loadedItem the LoadedItem to show
	 */
	private void showTrackInfo(final AudioItem lastItem, final LoadedItem loadedItem) {
		// The task state is cleared at once. The dialog swap goes through handler, so it runs on
		// the thread that created this activity.
		trackInfoTask = null;
		gettingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(lastItem, loadedItem);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(lastItem.uri);
				}
			});
		}
	}

	/**
	 * Makes the service use the given playlist, keeping the current track position
	 * when the service is playing the same tracks.
	 *
	 * @param newPlaylist the playlist to hand to the service
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service unless the service is playing a playlist that is
		// neither the displayed one nor the same as newPlaylist, in which case it returns without
		// changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while newPlaylist holds the item the
					// service is playing there. Otherwise the current item is looked up in
					// newPlaylist, first as an item and then by uri. A result of -1 leaves the new
					// playlist's index unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// For example, if the service is at index 4 but newPlaylist holds a different
					// item there, the playing item is searched for. Finding it at 6 moves
					// newPlaylist to 6, while not finding it leaves the index as it was.
					if (trackIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, so a saved
				// playlist records whether it was playing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Shows a toast if the specified text is valid.
	 *
	 * @param text the String to show in the toast if not null and not empty
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created and then reused, so each message replaces the text of that
			// toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean play) {
		boolean isCurrent = false;
		// The pause button shows only when play is true and the service plays the displayed
		// playlist. In every other case the play button shows.
		if (play && isPlayingCurrentPlaylist()) {
			isCurrent = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updateProgressUi() {
		// seekBar is looked up on every call, because onStop and the Stopped branch may have left
		// it null or stale.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service playing this playlist, the seek bar is disabled, both times read
			// 0:00, and the title shows no_track.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// The seek bar's maximum is the track duration, so its progress is in the same
				// units as getCurrentPosition. The title is refreshed only when it is missing or
				// shows no_track.
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String text = "0:00";
					// A position or duration of -1 is shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int length = audioService.getDuration();
					text = "0:00";
					if (length != -1) {
						text = TimeFormat.format(length);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);
					if (audioService.isPlaying()) {
						// While playing, progressUpdater is scheduled one second later and
						// reschedules itself for as long as playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only when it plays this playlist. The current time
				// text still follows the drag whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private Toast toast = null;

	/**
	 * Sets the seek bar total time text if the textview is available.
	 *
	 * @param timeText the time text to add to the textview
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the seek bar current time text if the textview is available.
	 *
	 * @param timeText the time text to add to the textview
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Plays the track at the given position in playlist.
	 * @param position the int position in the current playlist
	 */
	private void playTrackAt(int position) {
		// The index is set on the playlist before it reaches the service, so the service receives
		// it already positioned. The item is looked up through the adapter, so nothing plays while
		// the adapter is missing.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", position);
			startService(intent);
			// titleView is cleared, so the next title update looks the view up again.
			titleView = null;
			// Without a binding, the play intent is also used to bind, and audioConnection
			// refreshes the UI once connected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	/**
	 * Stops the blink animation and shows the current time.
	 */
	private void stopStatusBlink() {
		// The blink is only stopped once currentTimeView has been looked up.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the seek bar title text if the textview is available.
	 *
	 * @param title the title text to add to the textview
	 */
	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so it is saved and restored with the
		// instance state.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * Calls method to start service to expand the current playlist.
	 */
	private void expandPlaylist() {
		// Builds a playlist from the name, modes and id only, registers it as the manager's
		// current playlist, and passes the resource array ids and file name as extras. The manager
		// then expands it and saves it. Progress runs until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio217087_PlaylistManager.class);

		// Build the playlist to hand to the playlist manager
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio217087/playlist_3";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		// This local playlist hides the field. The displayed playlist is replaced only when the
		// expanded broadcast arrives.
		Playlist playlist = playlistBuilder.build();

		Audio217087_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217087_track_files);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217087_track_titles);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217087_track_descriptions);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217087_track_types);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217087_playlist.json");
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Refreshes the track list to show all tracks in the playlist, creating the list adapter
	 * as needed, and starts a pending auto play.
	 */
	private void refreshTrackList() {
		// The adapter is created the first time and only given the new playlist afterwards. Then
		// the saved scroll position is restored.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217087));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// A pending auto play starts only when the service is stopped, or paused on another
			// playlist, so nothing that is playing gets interrupted. autoPlayTrack is used up
			// either way, and autoPlayFirst is cleared after any attempt.
			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Saves the first visible index of the list and the playlist state to the Preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and is stored as 0. With a playlist, its player
			// state and current index are stored as well.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Restores the saved list index from the Preferences by scrolling to it.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top of the list when no position was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Each tick copies the service position to the seek bar and time text. A -1 position
			// is clamped by the SeekBar to its minimum, and the text shows 0:00. The next tick is
			// scheduled only while the service keeps playing.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Checks whether the system allows this app to write settings, which setting a ringtone needs.
	 *
	 *@return true if setting ringtone is allowed or false if it's not
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M). Older versions have no such permission,
		// so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// No explicit permission for ringtones in versions below M
			return true;
		}
	}

	/**
	 * Checks to see if the device has telephony service and if it doesn't, interprets it as
	 * being Wi-Fi only. This means it doesn't support setting the Audio as a ringtone.
	 *
	 * @return true if the device has mobile telephone service or false if it doesn't
	 */
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts
		// as a device without it.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requests the user to grant the Manage Write Settings permission, which is necessary to set
	 * the ringtone, notification or alarm. It presents a dialog to request permission and then
	 * starts an Intent to actually do it.
	 *
	 * @param requestCode continue request for ringtone, notification or alarm if not -1
	 * @param itemIndex position in playlist for the item to be set
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// The request is stored before the dialog is shown. OK opens the system write settings
		// screen for this package, and its result comes back to onActivityResult with code 50.
		// Cancel or dismissal clears the request.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selbetro.campursari.mp3.terbaru"));
						startActivityForResult(intent, 50);
						break;
					case -2:
					default:
						// No permission granted
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// No permission granted
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons, and dismissing the dialog without a button goes
		// to cancelListener.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Creates an Intent to call SetRingtoneService to set the Audio item as a ringtone.
	 *
	 * @param itemIndex position in playlist for the item to be set
	 * @param type ringtone constant, such as RingtoneManager.TYPE_RINGTONE
	 */
	private void setRingtoneFromItem(int itemIndex, int type) {
		// Checks in order that storage is mounted, a playlist exists, the index is valid, the item
		// is not a live stream, and, for ringtones only, that the device has phone service. Each
		// failure shows its own toast. On success, SetRingtoneService receives the item, the
		// playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio217087.this, SetRingtoneService.class);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(Audio217087.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio217087.this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio217087.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio217087.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio217087.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used here are accepted, and any other value
				// throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resourceId);
	}

	/**
	 * Checks to see if external storage like an SD card is there and mounted as read/write.
	 *
	 * @return true if external storage is ready or false otherwise
	 */
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts. A read-only mount is reported as MEDIA_MOUNTED_READ_ONLY and
		// returns false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}


	/**
	 * Calls the save playlist method for the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.action.SAVE",
				null, this, Audio217087_PlaylistManager.class);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217087_playlist.json");
		// The playlist is registered with the manager before the SAVE request starts, so the
		// manager saves this one.
		Audio217087_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startRefreshProgress() {
		// When the refresh item does not exist yet, the request is remembered in
		// startProgressWhenReady for onCreateOptionsMenu to apply.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	protected RecyclerView recyclerView;

	private AdHelper serviceBinding;

	/**
	 * All of these flags start true. They decide which context menu entries and which share action
	 * appear.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Created along with the activity. Metadata callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The cached title view. It is cleared in onStop and playTrackAt, so setTrackTitle looks it up
	 * again.
	 */
	private TextView titleView;

	private boolean cacheBound;

}
