package com.selbetro.campursari.mp3.terbaru;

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
import android.text.format.DateUtils;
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
 * Activity showing the track list and player controls; it is its own click listener for the
 * control buttons and its own select and context-menu listener for the list rows.
 */
public class Audio217089 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found yet; it is
     * saved in the bundle, and comparing it with the no_track string decides whether updateSeekBar
     * and the receivers overwrite the title.
     */
    private String statusText;

    /**
     * Service reference taken from the binder on connection; it is cleared in onDestroy, not on
     * disconnect, so every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Cache service from cacheServiceConnection; while it is null, the download and delete menu
     * actions start the service with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart and unregistered and nulled in onStop; null means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart and unregistered and nulled in onStop; null means not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; every receiver is registered with it, so only in-app local broadcasts
     * reach them.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Cancelled and dropped in onStop so its background loop stops at the next isCancelled check.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog(2) and filled in
     * onPrepareDialog(2); onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * replayed after layout in onPrepareDialog; it is reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the info dialog; an empty or null value hides that section. All
     * are saved and restored through the bundle, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as
     * "GettingTrackInfo" and, when present on restore, makes onCreate treat the activity as
     * fetching track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose status fetch failed as unparsable or unreachable;
     * isStatusChanged compares against it so that stream is not queried again, and it survives
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track types need the PlaylistManager to expand the list; it decides whether
     * onStop saves the playlist file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service exist; onCreate sets it false and the
     * two consumers clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the options menu existed, so
     * onCreateOptionsMenu can replay it; saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be shown; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog only fills views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after a connection or a load it can be the same object the service
     * holds.
     */
    private Playlist playlist;
    private AdHelper adHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme colour, -1 until onCreate resolves it; used when the share text falls back to the app
     * name.
     */
    int themeColor = -1;
    /**
     * Ringtone request kept across the permission dialogs, the system settings screen and the
     * permission callback: 1 ringtone, 2 notification, 3 alarm, -1 none.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode, -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    private static boolean firstLaunch = true;


    /**
     * Player type from PodcastPreferences, refreshed on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the shown one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the controls, and for active shuffle or repeat indicators; applyThemeColors
     * replaces it.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * True between onServiceConnected and disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind twice before the connection
     * arrives; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * Gate the per-track context menu entries and their handlers.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionEnabled = true;

    /**
     * Next visibility the blink runnable applies to the current-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;


    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
     * once and reset by onServiceConnected or refreshTrackList, whichever gets both playlist and
     * service first.
     */
    private int autoPlayTrackIndex = -1;


    /**
     * Connection for the audio service: it adopts the service, refreshes the controls, reconciles
     * the two playlists and performs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service that can be null, which is why every use
            // below checks audioService.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = ((AudioService) serviceBinder.serviceReference.get());
            serviceBound = true;

            // Runs before the playlists are reconciled, so it reflects whether the service already
            // held this activity's playlist.
            updateSeekBar();

            // If the current playlist is paused, blink the time.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // If the service holds a non-empty list that isSamePlaylist accepts, the activity
            // adopts the service's object so its index and shuffle order match what is playing; if
            // the service's list is empty or null, the activity's list is handed over; a different
            // non-empty list is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {

                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        // Service is playing this playlist.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay index wins over the generic pending flag; both are cleared
                // so autoplay happens once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators show the effective modes, which prefer saved preferences over the
            // playlist's modes.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: it selects the shared cache file, then merges the
     * activity's own cache file into it and deletes it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = ((AudioCacheService) serviceBinder.serviceReference.get());
            cacheBound = true;

            // The current cache must be set before the merge so the merged entries land in it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio217089_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Connection loss also drops adHelper.
            adHelper = null;
        }
    };

    /**
     * Tick action for the blink controller used while playback is paused: each run shows or hides
     * the current-time view according to blinkVisible, then flips the flag, so successive ticks
     * alternate.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and mirrors it on the seek bar and time label; it reposts itself
     * after 1000 ms only while the service reports playing, so the chain ends on its own after
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to sentence for sharing: the title with any artist, album and year in
     * parentheses, then the URI for remote items, or the URI alone when there is no title. For
     * example title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a null item
     * passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parts are joined by ", " in the order artist, album, year, and the parentheses
                // only appear when at least one part is present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;

                // Remote items also carry their URI, separated by a space from any text before it.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: the storage-write permission. Pending code and index are
     * stored first because the dialog handlers and onRequestPermissionsResult read them later. If
     * the permission is missing, a rationale dialog (when the platform asks for one) or a direct
     * request follows, and the result arrives in onRequestPermissionsResult with the same code 1
     * to 3; if it is granted, the sound is set at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both buttons share this listener, so the button id decides;
                                // anything but the positive button abandons the request.
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the stored code so
                                        // onRequestPermissionsResult can map it back to ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(Audio217089.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; pendingTrackIndex
                // holds the trackIndex stored above.
                case 1:
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use so a later callback cannot reuse a finished request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the PlaylistManager to load the saved playlist file.
     * <code>maxAgeMilliSecs</code> gives the maximum age, in milliseconds, of the saved file.
     *
     * @param maxAgeMilliSecs maximum age of the saved playlist file
     */
    private void loadPlaylistMaxAge(long maxAgeMilliSecs) {
        // Starts the manager's LOAD action for this activity's playlist file; the outcome returns
        // as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
        // from resources instead.
        Intent loadIntent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.action.LOAD", null,
                this, Audio217089_PlaylistManager.class);
        loadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
                "Audio217089_playlist.json");
        loadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Shows the track-info dialog for a live stream, with the stream status from ShoutcastInfoTask
     * or with LoadedItem.empty() when the stream was skipped. The task and pending item are
     * cleared first so a later state save no longer records a fetch in progress; the dialog work
     * is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final LoadedItem loaded) {

        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 // Removes the progress dialog before showing the info dialog.
                                 removeDialog(3);
                                 // Null or empty metadata gives just the item title, and an empty
                                 // status text hides that section.
                                 if ((loaded == null) || (loaded == LoadedItem.empty())) {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 } else {
                                     String br = System.getProperty("line.separator");
                                     trackInfoTitle = loaded.getSongTitle();
                                     // A non-empty song title is put under the item title after a
                                     // blank line: "Radio" and "Song" become "Radio", an empty
                                     // line, then "Song".
                                     if (trackInfoTitle.length() > 0) {
                                         trackInfoTitle = item.title + br + br + loaded.getSongTitle();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }
                                     // Five lines of status: online or offline (streamStatus
                                     // non-zero means online), current and unique listeners, peak,
                                     // maximum and bitrate.
                                     trackInfoShoutcast = getString(loaded.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                             getString(R.string.metadata_current_listeners, loaded.currentListeners, loaded.uniqueListeners) + br +
                                             getString(R.string.metadata_peak_listeners, loaded.peakListeners) + br +
                                             getString(R.string.metadata_max_listeners, loaded.maxListeners) + br +
                                             getString(R.string.metadata_bitrate, loaded.bitrate);
                                 }
                                 // Stream metadata has no artist, album or year, so those sections
                                 // are hidden.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // Dialog 2 is created once by onCreateDialog and filled from the
                                 // fields above by onPrepareDialog on each show.
                                 showDialog(2);
                                 isStatusChanged(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Sequential mode shows the shuffle icon with the secondary tint, shuffle mode the primary
     * tint; an unknown mode falls through to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, refreshes the rows
     * and indicator, saves it as "PLAYLIST_MODE" and shows the optional message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is only shuffled again when hasSameOrder says it differs from
                // the freshly shuffled activity list, so the two do not end up with different
                // orders when they share an order already.
                if (!((playlist != null) && servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The rows show the new order at once.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getEffectiveShuffleMode sees the new mode at
                // once.
                editor.putString("PLAYLIST_MODE", mode.name()).commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(Audio217089.this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, updates the
     * indicator, saves it as "REPEAT_MODE" and shows the optional message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name()).commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK/Cancel dialog whose one click listener gets both buttons and tells them apart by button
     * id; the cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(final String question,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(question).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and this activity's playlist is the service's; in
     * every other case play is shown. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean isStarted;
        if (playing && isCurrentPlaylistPlaying()) {
            isStarted = true;
        } else {
            isStarted = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isStarted) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isStarted) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI other than lastBadHtml; with lastBadHtml null every non-null URI
     * counts, and a null URI never does.
     */
    private boolean isStatusChanged(String uriString) {
        return ((uriString != null) && (!uriString.equals(lastBadHtml)));
    }

    /**
     * First step when the app may not change system settings: explains why, then opens the system
     * write-settings screen for this package with request code 50. onActivityResult then moves on
     * to setRingtoneWithPermission with the stored pending values, and a refusal clears them.
     */
    private void setWriteSettingsAndRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selbetro.campursari.mp3.terbaru"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }

                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Show a toast notification.
     * Reuse existing toast object to avoid blocking subsequent messages with old messages.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {

            if (toast == null) {
                // Created empty once; later calls only swap the text on the same toast.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the tints and applies them to the controls. A swatch colour of -1 means none was
     * found, so the toolbar theme's primary text colour is used if that theme exists; otherwise
     * the earlier primary colour stays. The secondary colour starts equal to the primary and comes
     * from the toolbar theme when there is one. Play, pause, previous, next, title and times get
     * the primary tint; the shuffle and repeat indicators get the secondary tint here.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int paletteTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, paletteTheme));
                this.primaryColor = swatchColor;
            }
        } else {
            this.primaryColor = swatchColor;
        }

        this.secondaryColor = primaryColor;
        int paletteTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, paletteTheme),
                    this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", always returning "audio_event".
     */
    private static String getEventPrefix() {
        String prefix = "Audio";
        prefix = prefix.toLowerCase();
        return prefix + "_event";
    }

    /**
     * Plays a track through the service: it sets the activity's index, looks the item up through
     * the adapter, so the adapter must already exist, hands the playlist to the service and sends
     * the play action with the index. Nothing happens without an item or a service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar look it up again and
                // take the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    // Bind the service; the connection callback updates the progress.
                    bindRequested = true;
                    // The play intent doubles as the bind intent; the connection callback then
                    // updates the controls.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    // If service is bound, just start progress.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Row tap from the adapter; negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {

        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        String event_prefix = getEventPrefix();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the action in the group id and the track index in the item id,
     * which onContextItemSelected decodes. It stays empty for invalid indices, the info entry
     * needs an item, and the ringtone entry needs a telephony-capable device.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks up and caches the total-time label on first use.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looks up and caches the current-time label on first use; stopBlinking also needs this cached
     * view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Last step of setting a sound, after both permissions. It checks in order external storage, a
     * playlist, a valid item, that the item is not a live stream, and for ringtones a
     * telephony-capable device, and each failure shows its own toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setMediaAs(int trackIndex, int ringtoneType) {
        String folder;
        AudioItem item;
        Intent intent;

        if (isExternalStorageMounted()) {
            int resId;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        resId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(resId, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                        folder = playlist.folder;
                        intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes a menu entry (group id is the action, item id the track index) and runs it.
     * Recognised groups return true even when nothing could be done; unknown groups and an item id
     * of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int resId;
        AudioItem item;
        Intent intent;

        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Info: remembers the item and shows progress dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone: the write-settings step comes first when needed; code 1 travels
                    // through both steps.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            setWriteSettingsAndRingtone(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            setWriteSettingsAndRingtone(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            setWriteSettingsAndRingtone(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Share the row's track as plain text; an empty sentence falls back to the app
                    // name.
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String nowText = buildNowPlayingText(item);
                                if (nowText.length() == 0) {
                                    nowText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowText);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download then play: builds a PendingIntent that asks AudioService to play this
                // track of this playlist when the download finishes, with the title and a nested
                // PendingIntent that reloads the playlist file.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so ones with the same action and target are not merged into a
                                // single PendingIntent.
                                int requestCode = IdGenerator.next();
                                Playlist thisPlaylist = playlist;
                                String itemTitle = item.title;
                                Intent onCompleteIntent = new Intent(
                                        "com.selbetro.campursari.mp3.terbaru.audio.action.PLAY", null, this, AudioService.class);
                                onCompleteIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", trackIndex);
                                onCompleteIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
                                if (thisPlaylist != null) {
                                    onCompleteIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_ID", thisPlaylist.id);
                                }
                                onCompleteIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio217089_PlaylistManager.getActionPrefix());
                                if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                    onCompleteIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TITLE", itemTitle);
                                }
                                Intent playlistLoadIntent = Audio217089_PlaylistManager.createLoadIntent(this,
                                        "Audio217089_playlist.json");
                                onCompleteIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                playlistLoadIntent,
                                                0));
                                PendingIntent onComplete = PendingIntent.getService(this, requestCode,
                                        onCompleteIntent, 0);
                                if (onComplete != null) {
                                    // A connected cache service gets the call directly; otherwise
                                    // the service is started with the same data as intent extras.
                                    if (audioCacheService != null) {
                                        // If service is connected, start the download.
                                        audioCacheService.downloadItem(item.uri, false, true, onComplete);
                                    } else {
                                        // If service is not running, start it with the PendingIntent
                                        //  to call when download is completed.
                                        Intent serviceIntent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", item.uri);
                                        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT", onComplete);
                                        startService(serviceIntent);
                                    }
                                    String event_prefix = getEventPrefix();
                                    String activityTitle = getActivityTitleForAnalytics();
                                } else {
                                    resId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only, without autoplay; live streams and non-downloadable items are
                    // skipped.
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // If service is connected, start the download.
                                    audioCacheService.startDownload(item.uri);
                                } else {
                                    // If service is not running, start it.
                                    Intent serviceIntent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 15:
                case 14:
                    // Play the row's track.
                    playTrackAt(trackIndex);
                    String event_prefix = getEventPrefix();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause only when the row is the current track of the playlist the service is
                    // playing.
                    if (audioService != null) {
                        boolean isCurrentTrack = false;
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop under the same rule as pause.
                    if (audioService != null) {
                        boolean isCurrentTrack = false;
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart: the service's current track is seeked to 0; for any track the
                    // cached item size is reset to 0 when the cache service is connected. The rows
                    // refresh only if one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changedLater = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            changedLater = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                changedLater = true;
                            }
                        }
                        if (changedLater) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file, directly or by starting the cache service with a
                    // DELETE intent.
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService == null) {
                                // If service is not running, start it.
                                intent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217089_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Asks the shared helper whether the parent screen is reachable for the "material" value.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the bottom title text and remembers it in statusText.
     */
    private void setTrackTitle(String title) {
        // Save in case track title view is not created yet.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the PlaylistManager to expand the resource arrays into a full playlist and save it to
     * the JSON file. The empty playlist passed through setLoadedPlaylist carries the name, the
     * effective modes and the same id onCreate gives the resource-built playlist; the result
     * arrives as PLAYLIST_EXPANDED, and the refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio217089_PlaylistManager.class);

        Playlist.PlaylistBuilder pbuilder = new Playlist.PlaylistBuilder(this);
        pbuilder.name = "Audio217089/playlist_4";
        pbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pbuilder.shuffleMode = this.getEffectiveShuffleMode();
        pbuilder.repeatMode = this.getEffectiveRepeatMode();
        pbuilder.id = this.getClass().getName();
        Playlist pinfo = pbuilder.build();
        Audio217089_PlaylistManager.setLoadedPlaylist(pinfo);

        expandIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217089_track_files);
        expandIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217089_track_titles);
        expandIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217089_track_descriptions);
        expandIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217089_track_types);
        expandIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
                "Audio217089_playlist.json");
        expandIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }


    /**
     * Reset the recycler view.
     */
    private void refreshTrackList() {

        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio217089);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on another playlist,
                // so it never interrupts playback or resumes this list's paused track; the request
                // is cleared either way.
                if (audioService.isStopped()
                        || ((audioService.isPaused() && (!isActivePlaylist)))) {
                    this.playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused() && (!isActivePlaylist)))) {
                    this.playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preferences holding the saved shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selbetro.campursari.mp3.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Return the currently effective repeat mode: the saved option, else the mode of the
     * playlist in this activity, else the mode of the audio service, else OFF.
     *
     * @return the currently effective repeat mode.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // The saved lookup defaults to OFF whenever preferences exist, so the playlist and service
        // fallbacks only apply when getPrefs returns null.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    /**
     * Same order as getEffectiveRepeatMode: saved value, activity playlist, service, then
     * SEQUENTIAL; the saved lookup defaults to SEQUENTIAL, so the fallbacks only apply without
     * preferences.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
     * Reads "REPEAT_MODE" with default OFF; a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads "PLAYLIST_MODE" with default SEQUENTIAL; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the "listIndex" saved in this activity's own preferences, or to 0 when none was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row as "listIndex" (0 when none is fully visible), plus the
     * playlist's player state and current index when there is a playlist.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * Returns <code>true</code> if the playlist of this activity is the playlist
     * loaded in the audio service.
     */
    private boolean isCurrentPlaylistPlaying() {
        // This only compares playlists, so it is also true while the service is paused or stopped
        // on this list; many UI updates and every AudioServiceReceiver broadcast depend on it.
        boolean ret = false;
        if (audioService != null) {
            if (playlist != null) {
                ret = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return ret;
    }

    /**
     * Return <code>true</code> if the application is allowed to change system settings.
     * Changing settings requires WRITE_SETTINGS permission.
     *
     * @return <code>true</code> if the application is allowed to change system settings.
     */
    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so this is true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * device without telephony, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request 50 returns from the write-settings screen: if the app may now write settings and a
     * request is pending, the storage-permission step runs; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps the storage-permission results for codes 1, 2 and 3 to the matching sound type; an
     * empty result array, as for an interrupted request, counts as denied. The pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh item's action view, or records the request when the menu is not built
     * yet so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the bottom controls with the service; the seek bar is looked up again on each call
     * because onStop drops it. While this activity's playlist is the service's, the bar is
     * enabled, sized to the track duration, and the position, total time, title and play/pause
     * state follow the service; otherwise everything is reset to the no-track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (((audioService != null) && isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when no title view is cached or the
                    // title is empty or the no_track text, so a message already shown is not
                    // overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress polling while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this activity's list is the service's; the
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying;
                isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist, then starts its SAVE
     * action for the playlist file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.action.SAVE",
                null, this,
                Audio217089_PlaylistManager.class);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
                "Audio217089_playlist.json");
        Audio217089_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the audio service playlist is loaded,
     *  adjust the current index of the given playlist to match the active track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service still holds the old activity playlist, by matches, the index
                // search is skipped; a service list that is neither that nor the same playlist as
                // newPlaylist is left alone.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // A stored index of -1, or an index at which newPlaylist does not hold the item
                    // the service is actually playing, forces a search. The search tries the item
                    // first, then its uri.
                    if ((trackIndex == -1) ||
                            (!AudioItem.areSameTrack(newPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Ends blinking and leaves the time visible; it is called when playback starts, is prepared or
     * stops.
     */
    private void stopBlinking() {
        // Needs the cached time view; before setCurrentTime has looked it up, blinking is not
        // stopped here.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the control buttons. Play and pause work whether or not the service holds this
     * playlist; previous and next go through the service only when it does, otherwise they just
     * move the list's own index without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent bindIntent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and plays its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    bindIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    bindIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    bindIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);

                    startService(bindIntent);

                    String event_prefix = getEventPrefix();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    bindIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(bindIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    bindIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(bindIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    bindIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(bindIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    bindIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(bindIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the effective mode.
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen in dependency order: controls, list and layout manager, restored state,
     * autoplay request, then the playlist, whose direct path already needs the RecyclerView for
     * refreshTrackList; theme colours come last, once the views exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio217089_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, the stub itself is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of its own bounds when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            // A restored pending info item also counts as fetching track info.
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay index from the launching intent, -1 when absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Unless the manager is already loading or expanding, an expandable playlist is loaded from
        // its saved file; any other is built directly from the resource arrays and shown at once.
        if (!Audio217089_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217089_track_types,
                    R.array.Audio217089_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of one day, or of 0 instead
                // while a track-info dialog is being restored.
                loadPlaylistMaxAge(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio217089/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio217089_track_files,
                        R.array.Audio217089_track_titles,
                        R.array.Audio217089_track_descriptions,
                        R.array.Audio217089_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is already loading or expanding. Expandability is recomputed only on a fresh
            // start, because restored state carries it.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio217089_track_types,
                        R.array.Audio217089_track_files);
            }
            if (Audio217089_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the stream passed here while this activity is in front.
        setVolumeControlStream(3);
        AdHelper2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // With -1, the colours come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info is
     * fetched; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both mark the info dialog closed, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one and restarts the fetch
                        // through onPrepareDialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu; the share item is pinned to the bar when enabled and removed
     * otherwise, and the refresh item is kept only for expandable playlists, replaying a deferred
     * progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad container.
        AdHelper2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the task means its listener no longer shows dialogs for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; shuffle items return false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list scroll first, then re-expands the playlist from
                // resources.
                saveListScroll();
                expandPlaylist();
                String event_prefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items only apply with a playlist; otherwise they fall to super.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String nowText = "";
                // Share prefers the service's now-playing text when it has a prepared track,
                // adding the URI for remote items; otherwise it builds the text from the
                // playlist's current item, and an empty result falls back to the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0)
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowText.length() > 0) {
                            nowText = nowText + " ";
                        }
                        nowText = nowText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = (nowText.length() == 0)
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : nowText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll for the next restoreListScroll.
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section (heading, divider line, text)
     * is shown only when its value is non-empty. Dialog 3 starts the matching fetch task for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams: a stream not recorded as failed gets its status fetched; the
                // recorded failing one shows its info with empty metadata at once.
                if (item.type.isLiveStream()) {
                    if (isStatusChanged(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastInfoTask.Listener statusListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onMetadataLoaded(LoadedItem loaded) {
                                showTrackInfoDialog(item, loaded);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 store the URL; other codes keep the previous
                                // lastBadHtml.
                                if (code == ShoutcastInfoTask.ERROR_UNPARSABLE || code == ShoutcastInfoTask.ERROR_UNREACHABLE) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        ShoutcastInfoTask statusTask = new ShoutcastInfoTask(statusListener);
                        metadataTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                        // The listener shows the info dialog when metadata arrives.
                        return;
                    }
                    showTrackInfoDialog(item, LoadedItem.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // For files and non-live streams the listener fills artist, album and year from
                // TrackInfo, or blanks them for null, then swaps the progress dialog for the info
                // dialog.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        removeDialog(3);
                        metadataTask = null;
                        trackInfoTitle = item.title;
                        if (trackInfo != null) {
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                        } else {
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoArtist = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTrackItem = null;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets are opened under the playlist folder when it has one: folder
                        // "music" and URI "a.mp3" open "music/a.mp3", an empty or null folder
                        // opens "a.mp3".
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened drops the fetch and closes the progress
                        // dialog without a message.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything else is read as a stream from its URI.
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                metadataTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is closed and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio217089.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists: an EXPANDED status runs the expansion again, a SAVED status
        // reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdHelper2.onActivityRestart();
            PlaylistStatus status = Audio217089_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the info dialog texts and scroll, the refresh-action flags,
     * expandability and the title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is only read while the info dialog is shown and its view exists.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is already pending or done,
     * registers the three local receivers once each, then syncs the controls; the connection
     * callback syncs them again when binding finishes.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * An expandable playlist is written out unless the manager is saving or expanding it. The cached views are dropped so
     * onStart and updateSeekBar look them up again.
     */
    @Override
    public void onStop() {
        // Runs each stop step independently, so unbinding and unregistering are undone even when
        // no save is needed.
        super.onStop();
        if (playlistExpandable && !Audio217089_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinding is also needed when only a bind was requested, since bindService registers
            // the connection before it connects.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title view and seek bar are dropped and looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means the swatch has none, and the controls keep their background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's foreground colour becomes the primary tint, or -1 to use the theme.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Receiver for finished SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for PlaylistManager Service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before replacing the playlist: true when the service has no playlist or
                // holds the old activity playlist, so the new one can take its place.
                boolean playingPlaylist = ((audioService == null) ?
                        false :
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // Saved modes override those stored in the file, so the user's choice survives a
                // reload.
                Playlist.RepeatMode rmode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio217089_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // Writes the loaded list back to the file.
                    savePlaylistFile();
                    if (playingPlaylist) {
                        // Replace the playlist in the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // Restarts blinking when this list is paused in the service.
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for instance missing or older than the max age, so the
                // playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = ((audioService == null) ?
                        false :
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode rmode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio217089_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // No save here; the expand request asks the manager to save after expanding.
                    if (playingPlaylist) {
                        // Replace the playlist in the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();

            } else if (!"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes the UI, by
                // ending the refresh progress.
                String stateString = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver for AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast Receiver for AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.STATE");
                int serviceType = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws for a missing or
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and a reset time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing re-syncs the whole bar, which also starts the progress polling.
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows the no_track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused shows play and makes the time blink.
                        updatePlayPauseVisibility(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change refreshes the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only apply once a seek bar is cached.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }

            } else if ("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, any other text is
                // replaced by an empty title unless no_track is already shown. For example "Song"
                // arriving after a stop, with title "Song", gives an empty title.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);

            } else if ("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors are shown in place of the track title.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Check the cache state of every track in the playlist in a background task.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

        /**
         * Owning activity whose playlist and services the task reads; nothing in this class sets
         * it.
         */
        Audio217089 host;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if ((host.playlist != null) && (host.audioCacheService != null)) {

                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean backgroundQueueNotifyEnabled = CachePolicy.isDownloadAllowed();

                // With a service, stale PLAYING or STREAMING marks are cleared and the current
                // track's state is written; without one, only the downloaded flags are checked.
                if (host.audioService != null) {
                    boolean isServicePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // Off this activity's playlist, the service track is AudioItem.empty(), so no
                    // row counts as the service's track.
                    AudioItem serviceTrack = isServicePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int csize = host.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    for (int trackIndex = 0; (trackIndex < csize && !isCancelled()); trackIndex++) {
                        AudioItem item = host.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isServiceTrack = item.isSameTrack(serviceTrack);
                            boolean isCached = host.audioCacheService.hasItem(uriString);
                            if (isCached) {
                                CacheItem ci = host.audioCacheService.getCacheItem(uriString);
                                if (ci.downloaded) {
                                    // Since we are cycling through all items, recheck file existence here.
                                    if (!(cacheEnabled && cacheFileExists(ci.fileName))) {
                                        host.audioCacheService.setItemFlag(uriString, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && cacheFileExists(ci.fileName)) {
                                        host.audioCacheService.setItemFlag(uriString, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items are restarted only when background downloads are
                                // allowed.
                                if (backgroundQueueNotifyEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isServicePlaylist || (!isServiceTrack)) {
                                        // Stopped item was still marked as PLAYING or STREAMING.
                                        host.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; in any other state it is left unchanged.
                            if ((isServicePlaylist) && (isServiceTrack)) {
                                CacheItem.CacheState state;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                host.audioCacheService.setItemStatus(uriString, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int csize = host.playlist.size();
                    for (int trackIndex = 0; (trackIndex < csize && !isCancelled()); trackIndex++) {
                        AudioItem item = host.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCached = host.audioCacheService.hasItem(uriString);
                            if (isCached) {
                                CacheItem ci = host.audioCacheService.getCacheItem(uriString);
                                if (ci.downloaded) {
                                    // A downloaded item whose file exists is fine and skipped;
                                    // otherwise its flag is cleared below.
                                    if (cacheEnabled && cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemFlag(uriString, false);
                                } else {
                                    // Only DOWNLOADED entries without the flag need repair; others
                                    // are skipped.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cacheFileExists(ci.fileName)) {
                                        host.audioCacheService.setItemFlag(uriString, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * True only for a non-empty name whose file exists at the cache service's path for it.
         */
        private boolean cacheFileExists(String fileName) {
            return (host.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                    && new File(host.audioCacheService.getFilePath(fileName)).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // If anything changed, notify playlist adapter of data set changed.
            if (!isCancelled() && (Boolean) changed && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
