/*
 * Drives a music screen: a track list plus play, pause, seek, previous, next, shuffle and repeat
 * controls for one playlist. The playlist is built at once from resource arrays or, when it is
 * expandable, loaded from a saved file or expanded by a playlist manager service that answers
 * through local broadcasts and a shared playlist slot. Playback runs in AudioService, which
 * onStart binds; the activity drives it with start intents and bound calls and follows its state,
 * position and title broadcasts, while onStop saves an expandable list, unbinds and unregisters.
 * The row context menu opens a track-info dialog, sets a track as ringtone, notification or alarm
 * sound after a permission chain, or shares it, and the selection handler also covers cached
 * downloads. Shuffle and repeat choices persist in shared preferences and are mirrored into both
 * the activity's and the service's playlist.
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
 * Serves as click listener for the control buttons and as the adapter's row-select and row-menu
 * listener, so TrackListAdapter calls back into onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio217099 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackMenuListener
{
    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds each
     * one and onPrepareDialog fills it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last toolbar swatch color, used as the background of the controls layout in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance, and compared
     * with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy; it is null until then, so
     * each use checks it first.
     */
    private AudioService audioService;
    /**
     * A non-null receiver field means that receiver is registered with broadcastManager; onStart
     * registers only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection; hasCachedFile, CacheUpdateTask and the download menu actions use
     * it when present and fall back to start intents otherwise.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Dialog content inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These track-info fields hold what the info dialog shows. showTrackInfo or the tag listener
     * fills them, onPrepareDialog reads them, and they survive recreation through the saved
     * instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while a fetch is pending, and when it
     * is saved that way, onCreate treats the screen as still fetching.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last live stream whose info fetch failed as unparsable or unreachable; isNewHtml
     * then rejects that uri, so the info dialog skips a new fetch for it. Marked volatile so a
     * write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the playlist manager must expand; it decides
     * whether onStop saves and onRestart refreshes the list.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the list and the service are ready;
     * onServiceConnected and refreshList consume it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not built yet or the action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It can be replaced by the service's own instance when both describe
     * the same list, so current index and play state then come from the service.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AdHelper cacheStatusListener;
    /**
     * The view references below are looked up lazily; onStop clears seekBar and trackTitleView so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read; onCreate fills it from the app theme, and it is passed when the app
     * name is looked up for share text.
     */
    int themeColor = -1;
    /**
     * -1 means no ringtone request is in progress. While a permission dialog or the write-settings
     * screen is open it holds 1, 2 or 3 (ringtone, notification, alarm), so a callback can resume
     * the request. Every completion or refusal path resets it and pendingTrackIndex to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position of the chosen track. Callers pass the position as the second argument
     * of setRingtoneWithPermission, and it later reaches setAsSound as the position.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one before.
     */
    private Toast toast = null;
    /**
     * Starting tint for controls and mode icons until applyThemeColors replaces both values.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * isBound is true between connect and disconnect; bindRequested marks a bind already issued,
     * so onStart and playTrackAt do not bind twice before the connection arrives, and onStop
     * unbinds in either case.
     */
    private boolean isBound = false;
    private boolean bindRequested = false;
    /**
     * Menu switches: they decide which context-menu entries and share action appear and whether
     * the matching selections act.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink, flipped on each tick of blinkController.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, which for
     * an activity is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at creation time.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; it is started once
     * and then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Player binding callbacks. On connect the service reference is taken, the controls are
     * redrawn, and the two playlists are reconciled before any pending auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the steps below test audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            isBound = true;

            updatePlaybackUi();

            // Reopening the screen while the service is paused on this list brings back the
            // blinking time label.
            if (audioService != null && isPlayingOurPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty list that is the same playlist, the
                // service's instance is adopted here and in the adapter, so current track and
                // state come from it. If the service holds no list or an empty one, this screen's
                // list is handed over instead. A non-empty different list stays in the service
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears the service's error count and turns its own auto-play off, as
                        // each hand-over in this class does.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-intent index wins over the generic auto-play of track 0; each request
                // runs once and is cleared.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; audioService keeps its last value until onDestroy.
            isBound = false;
        }
    };

    /**
     * Cache binding callbacks: on connect the service is stored, the shared cache file is selected
     * first, and this screen's own cache file is then merged and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio217099_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // One blink tick. With blinkVisible initially false, the first tick hides the label and
        // the next shows it, alternating for as long as blinkController keeps running.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress ticker: it copies the service position to the seek bar and time label, then reposts
     * itself every 1000 ms only while the service is playing, so it ends by itself on pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 from getCurrentPosition means no position, so the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio217099.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item from its title, optional artist, album and year, and for
     * a remote item its uri. Example: title Song, no artist, album Best, year 1999 gives "Song
     * (Best, 1999)"; a remote item then gains a space and its uri. With no title only the uri is
     * used, with neither the text is empty, and the result is wrapped in the listening_to string
     * in every case.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of artist, album or year is present,
                // and the present parts are joined with a comma and space in that order.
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
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only remote items carry their uri in the text, so the recipient gets something
                // to open.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                result = title;
            }
            else {
                // Without a title the uri stands alone, even for a local item; an empty or null
                // uri leaves result empty.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * request must be 1, 2 or 3; trackIndex is the playlist position. Both are stored first
     * because the rationale dialog and the system permission dialog answer asynchronously.
     * onRequestPermissionsResult then uses the stored position and clears the pending state. When
     * the permission is already held, the sound is set at once and the pending state cleared here.
     */
    private void setRingtoneWithPermission(final int request, final int trackIndex) {
        String permissionRequested;
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        // Storage write access is the permission checked and requested on this path, for each of
        // the three sound types.
        permissionRequested = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int writeExtPermission = ContextCompat.checkSelfPermission(this, permissionRequested);

        if (writeExtPermission != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first; its OK button
            // issues the request with the stored code, so onRequestPermissionsResult can tell the
            // sound type apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRequested)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio217099.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Without a rationale the request goes straight out, with the sound type code 1, 2
                // or 3 as request code.
                ActivityCompat.requestPermissions(
                        this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }
        else {
            // Permission has already been granted
            int rt;

            // Maps the request code to a RingtoneManager type; a code outside 1 to 3 sets nothing.
            switch (request) {
                case 1:
                    rt = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, rt);
                    break;

                case 2:
                    rt = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, rt);
                    break;

                case 3:
                    rt = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, rt);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED rebuilds the list
     * through requestPlaylistExpand. onCreate passes 0 while track info is showing or being
     * fetched. Otherwise the limit is one day.
     */
    private void loadPlaylistFromCache(long maxAgeMilliSecs) {
        // Explicit intent to the playlist manager service with the LOAD action and the playlist
        // file named below.
        Intent loadIntent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.action.LOAD",
                null,
                Audio217099.this,
                Audio217099_PlaylistManager.class);

        loadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
                "Audio217099_playlist.json");
        loadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Shows track info for a live stream from its loaded metadata. Fetch state is cleared at once,
     * then the dialog work is posted to handler, where the progress dialog is removed, the info
     * fields are filled and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadedItem loadedItem) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or the empty sentinel, compared by identity with
                    // LoadedItem.empty(), leaves only the item title and no stream statistics.
                    if (loadedItem != null && loadedItem != LoadedItem.empty()) {
                        String separator = System.getProperty("line.separator");

                        // A current song title goes under the station title after a blank line.
                        // Example: title Radio One with song title Tune gives Radio One, two line
                        // separators, then Tune.
                        if (loadedItem.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator +
                                    loadedItem.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero streamStatus counts as online; the lines that follow give
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        String online = (loadedItem.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = online + separator +
                                getString(R.string.metadata_current_listeners,
                                        loadedItem.currentListeners, loadedItem.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        loadedItem.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        loadedItem.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        loadedItem.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata has no artist, album or year, so onPrepareDialog hides those
                    // sections; the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL shows the shuffle icon in accent color, SHUFFLE
     * keeps the current icon in primary color, and any other mode falls back to the accent look.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switches shuffle mode on this screen's list and on the service's list, redraws the rows and
     * icon, persists the mode and shows the optional message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        // The service list is reshuffled only when hasSameOrder reports that its order differs
        // from this screen's list, so matching orders are not shuffled a second time.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = (playlist != null) ?
                        serviceList.hasSameOrder(playlist) : false;

                if (!isSame) {
                    serviceList.shuffle();
                }
            }
        }

        // The rows show the new order at once.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        updateShuffleIcon(mode);

        // The mode goes under PLAYLIST_MODE in the shared preferences file, and commit writes it
        // before returning; getSavedShuffleMode reads it back.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button shows a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat indicator: OFF uses the repeat icon in accent color, ONE_TRACK the
     * repeat-one icon in primary, ALL_TRACKS the repeat icon ending in primary, and any other mode
     * the accent look.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;

            switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to this screen's list, then to the icon and
     * the REPEAT_MODE preference, and finally shows the optional message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Confirm dialog with OK and Cancel. Both buttons reach okListener, which tells them apart by
     * its which argument; cancelListener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The controls count as playing only when the service is playing this screen's list, and
     * exactly one of play and pause stays visible. Example: another screen's list playing gives
     * isPlaying false, so play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with the cache service present, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last failing one; null gives false, as does the uri
     * held in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First step of a ringtone request when the app may not write system settings. The request is
     * stored, and OK opens the system write-settings screen for this app's package with
     * REQUEST_WRITE_SETTINGS so onActivityResult can resume; Cancel or dismissal clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(final int request, final int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selbetro.campursari.mp3.terbaru"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the player service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // If the service list does not match this screen's list, the new list is adopted
                // only when it is the same playlist, and the playing position is then recovered
                // below; a different playlist in the service is left alone by returning early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while the reloaded list's item at
                    // that index is the track it is playing. If the reload moved the track, it is found
                    // again first by item and then by uri. Example: the service index is 3, but
                    // the playing track is now at 5 in the reloaded list, so indexOf gives 5.
                    int activePosition = servicePlaylist.getCurrentIndex();

                    if (activePosition == -1 ||
                            !AudioItem.areSameTrack(newPlaylist.getItem(activePosition), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            activePosition = newPlaylist.indexOf(currentTrack);

                            if (activePosition == -1) {
                                activePosition = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else {
                            activePosition = -1;
                        }
                    }

                    // An unrecovered position stays -1, and the new list then keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(activePosition)) {
                        newPlaylist.setCurrentIndex(activePosition);
                    }
                }

                // Preserve paused state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The new list is handed to the service even when the service held no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Empty or null text shows nothing. The single Toast is created lazily with empty text and
     * reused afterwards.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints. A value of -1 means derive the primary color from the toolbar
     * theme's primary text color, keeping the old value when there is no toolbar theme. Accent
     * starts equal to primary and becomes the theme's secondary text color when a toolbar theme
     * exists. Transport buttons, title and times use primary; the shuffle and repeat indicators
     * use accent.
     */
    private void applyThemeColors(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                newPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = newPrimaryColor;
            }
        }
        else {
            primaryColor = newPrimaryColor;
        }

        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeNow = (TextView) findViewById(R.id.time_current);
        if (timeNow != null) {
            timeNow.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton =
                (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(primaryColor);
        }
    }

    /**
     * Asks SetRingtoneService to set the track at position as the given sound type. Checks run in
     * order: storage mounted, a playlist present, a valid index, not a live stream, and for
     * ringtones a phone radio; each failure shows its own long toast. Example: position -1 leaves
     * audioItem null and shows the could-not-get-item message. SetRingtoneReceiver is registered
     * for the service's RINGTONE_SET and ERROR actions.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageReady()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio217099.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio217099.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio217099.this, SetRingtoneService.class);

                    // The item, the playlist folder and the sound type travel to the service as
                    // extras.
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio217099.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio217099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio217099.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and does nothing when the layout has no total-time view.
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
     * Starts playback of one row. The index is set on this screen's list and the item is taken
     * from the adapter, so refreshList must have built it; then the list goes to the service and a
     * play intent with the track index is started. Without an item or a service nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio217099.this, audioService.getClass());
            playIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", position);
            startService(playIntent);

            // The title view is dropped so the next setTrackTitle finds it again.
            trackTitleView = null;

            // The same play intent serves to bind when no binding exists, and onServiceConnected
            // then redraws the controls; otherwise they are redrawn here.
            if (!isBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns audio_event: "Audio" lowered to "audio" plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name of a RingtoneManager type for toasts; any type other than ringtone, alarm or
     * notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the title view is missing, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to build the list again from the resource arrays. A fresh playlist
     * with name, id and the effective shuffle and repeat modes goes into the manager's shared slot
     * first; then the EXPAND intent names the arrays, the file to save to, and the
     * save-after-expanding flag. PlaylistManagerReceiver stops the refresh animation started here
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio217099_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio217099/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // The class name is the playlist id, the same id the non-expandable list gets in onCreate.
        builder.id = getClass().getName();

        Audio217099_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217099_track_files);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217099_track_titles);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217099_track_descriptions);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217099_track_types);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
                "Audio217099_playlist.json");
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter the first time, afterwards points it at the current list, restores the
     * saved scroll position, then runs one pending auto-play. Auto-play starts only when the
     * service is stopped, or paused on a different list. Example: launched with AutoPlayTrack 2
     * while the service is paused on this same list, nothing restarts and autoPlayIndex is still
     * cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio217099));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean sameList;

            if (autoPlayIndex >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else {
                // With no pending auto-play there is nothing more to do.
                if (!pendingAutoPlay) {
                    return;
                }

                sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * One fixed preferences file holds the shuffle and repeat modes, unlike the per-activity
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.selbetro.campursari.mp3.terbaru.AudioActivity",
                MODE_PRIVATE);

        return prefs;
    }

    /**
     * Resolves repeat mode as saved preference, else this screen's list, else the service, else
     * OFF. A missing key already reads as OFF, so the fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order for shuffle: saved preference, list, service, then SEQUENTIAL; again the
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; Enum.valueOf throws IllegalArgumentException when the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Scrolls to the listIndex written by saveListPosition, 0 when none was saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the list's player
     * state and current index, in the per-activity preferences. Nothing is written without a
     * layout manager.
     */
    private void saveListPosition() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service, this screen's list or the service's list is missing, or the two
     * lists differ.
     */
    private boolean isPlayingOurPlaylist() {
        boolean ourPlaylist =
                (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));

        return ourPlaylist;
    }

    /**
     * Below API 23 there is no runtime check here, so the result is true; from 23 the system
     * setting decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean telephony = (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return telephony;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageReady() {
        boolean isReady = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isReady = true;
        }
        return isReady;
    }

    /**
     * Expands the refresh action view as an in-progress indicator; when the menu item does not
     * exist yet, startProgressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean delayProgress = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            delayProgress = true;
        }

        startProgressWhenReady = delayProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and play/pause buttons from the service. The seek bar is
     * looked up on every call because onStop clears it. When the service is not playing this
     * screen's list, the controls go to a disabled, no-track look and blinking stops.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                // Until the service is prepared there is no duration, so the bar only resets to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when none is shown or the
                    // no_track placeholder is, so an error text set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();

                    if (total != -1) {
                        setTotalTimeText(TimeFormat.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second ticker only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this screen's list is
                        // playing; progress set by code is ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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
     * The current list goes into the manager's shared slot before the SAVE intent starts, the same
     * hand-off requestPlaylistExpand uses.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.action.SAVE",
                null,
                this,
                Audio217099_PlaylistManager.class);

        saveIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
                "Audio217099_playlist.json");

        Audio217099_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * The label is left visible when blinking stops, so it is not stuck in its hidden phase.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position starts that row at once.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. The info entry needs a non-null item, and the ringtone entry
     * a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Supplies the layout the base class sets as content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared helper with the material key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is stored, it
     * continues into the storage-permission step; if not allowed, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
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
     * Routes control taps. Play hands this screen's list to the service and plays its current
     * index, or 0 without a list; pause and stop send the service's actions. Previous and next go
     * through the service when it plays this list. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View targetView) {
        if (targetView != null) {
            int viewId = targetView.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio217099.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio217099.this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio217099.this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                RecyclerView.Adapter<?> adapter;

                // When another list is playing, previous and next here only move this list's
                // cursor and redraw the rows, without playing.
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio217099.this, audioService.getClass());
                    startService(prevIntent);

                } else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio217099.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                RecyclerView.Adapter<?> adapter;

                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Audio217099.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio217099.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                String message;

                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    applyRepeatMode(mode, message);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    applyRepeatMode(mode, message);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    applyRepeatMode(mode, message);
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Handles context-menu choices, where the item id is the row position and the group id the
     * action. Position -1 and unknown groups go to the base class; each handled group returns true
     * even if it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem audioItem;
        Intent intent;

        switch (groupId) {
        // Track info only stores the item and opens the progress dialog; onPrepareDialog starts
        // the actual fetch.
        case 6:    // Track info
            if (playlist != null) {
                audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case 1:    // Ringtone
            // When system settings may be written, the storage-permission step runs at once;
            // otherwise the write-settings dialog runs first and onActivityResult continues from
            // it.
            if (showRingtoneMenu) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2:    // Notification sound
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3:    // Alarm sound
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        case 4:    // Share
            if (showShareMenu) {
                intent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // The share text comes from describeItem; the app-name fallback replaces
                        // an empty text.
                        String shareText = describeItem(audioItem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(Audio217099.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio217099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Download then play: a play intent for this row, with list id, manager prefix, title and
        // a pending load intent for the playlist file, is wrapped in a PendingIntent and passed
        // with the download. It goes to the bound cache service's downloadItem, or without a
        // binding as a DOWNLOAD intent with AUTOPLAY set.
        case 11:    // Download, then play
            if (playlist != null) {
                audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // The two PendingIntents below each get their own request code from
                    // IdGenerator.
                    int requestCode = IdGenerator.next();
                    Playlist listCopy = playlist;
                    String title = audioItem.title;

                    intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.PLAY",
                            null, this, AudioService.class);

                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", position);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);

                    if (listCopy != null) {
                        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_ID", listCopy.id);
                    }

                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio217099_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TITLE", title);
                    }

                    Intent plManagerIntent = Audio217099_PlaylistManager.createLoadIntent(this,
                            "Audio217099_playlist.json");

                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), plManagerIntent, 0));

                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);

                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Plain download through the bound cache service or, without it, a DOWNLOAD intent with
        // AUTOPLAY false; live streams and non-downloadable items are skipped.
        case 12:    // Download
            if (playlist != null) {
                audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else {
                        audioCacheService.startDownload(audioItem.uri);
                    }
                }
            }
            break;

        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
        case 15:    // Play
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row that is the current track of this screen's list while
        // the service holds that list.
        case 16:    // Pause
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPauseAction(), null,
                        Audio217099.this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:    // Stop
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getStopAction(), null,
                        Audio217099.this, audioService.getClass());
                startService(intent);
            }
            break;

        case 18:
            if (audioService != null && playlist != null) {
                boolean needsRefresh = false;

                // For the track now playing from our list, playback is first rewound to 0 and then
                // the cached item's size is reset to 0. For any other track only the size is reset.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }

                    needsRefresh = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    needsRefresh = true;
                }

                if (needsRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file through the bound service, or with a DELETE intent when it is
        // not bound.
        case 19:    // Delete
            if (playlist != null) {
                audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                    else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in order: inflates the controls stub, wires the buttons, sets up the list,
     * restores saved dialog and title state, reads the auto-play index, loads or builds the
     * playlist, loads the ad and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio217099_activity_title);

        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);

        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            controlsContainer.setInflatedId(View.NO_ID);

            View v = controlsContainer.inflate();

            // A failed inflate hides the stub so it leaves no empty space.
            if (v == null) {
                controlsContainer.setVisibility(View.GONE);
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

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean doGetTrackInfo = false;

        // A saved open info dialog or a saved pending item both mark track info as in progress for
        // the playlist load further down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            doGetTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null) {
                doGetTrackInfo = true;
            }

            // Info texts come back so a reopened dialog shows the same content.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored refresh flags let onCreateOptionsMenu keep the refresh action and resume
            // its indicator.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // The AutoPlayTrack extra picks a row to start once list and service are ready; -1
            // means none.
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit launch index can trigger auto-play from here.
        pendingAutoPlay = false;

        // Unless the manager is already loading or expanding, an expandable list is loaded from the
        // cached file, and any other is built from the resource arrays right away and shown.
        if (!Audio217099_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio217099_track_types, R.array.Audio217099_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;

                if (!showingTrackInfo && !doGetTrackInfo) {
                    // A cached list up to one day old is accepted.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylistFromCache(maxAgeMillis);
            }
            else {
                // A non-expandable list comes straight from the four resource arrays, takes the
                // effective shuffle and repeat modes, and is shown at once through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio217099/playlist_6";
                Playlist.PlaylistBuilder plistBuilder = builder.fromResources(this,
                    R.array.Audio217099_track_files,
                    R.array.Audio217099_track_titles,
                    R.array.Audio217099_track_descriptions,
                    R.array.Audio217099_track_types);

                plistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                plistBuilder.shuffleMode = getEffectiveShuffleMode();
                plistBuilder.repeatMode = getEffectiveRepeatMode();
                plistBuilder.id = getClass().getName();
                playlist = plistBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy only the flags are set, and the list arrives later by
            // broadcast; after recreation the flags restored from saved state are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217099_track_types,
                        R.array.Audio217099_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its refresh indicator back.
            if (Audio217099_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper2.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the primary color from the toolbar theme until the toolbar swatch supplies a
        // title color.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog wraps one inflated view that onPrepareDialog
     * fills; its OK and cancel both clear showingTrackInfo so recreation does not reopen it. The
     * progress dialog stops the running fetch when cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio217099.this.showingTrackInfo = false;
                        }
                    })
                    .create();

            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog so the next showDialog
                    // builds a fresh one; with no running task the cancel does nothing more.
                    if (infoTask != null) {
                        infoTask.cancel(true /* mayInterruptIfRunning */);
                        infoTask = null;
                        pendingInfoItem = null;
                        Audio217099.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Shows share as an always-visible toolbar action with its icon, or removes it. Keeps the
     * refresh action only when needRefreshAction is set, and starts a refresh animation requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept so startRefreshAnimation and stopRefreshAnimation can expand and
            // collapse it.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper2.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info fetch and drops the service reference; the binding itself is released
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true /* mayInterruptIfRunning */);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position, then asks for a new expansion.
     * Shuffle items leave handled false, so the base class also sees them; repeat items act only
     * with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
        case R.id.refresh:
            saveListPosition();
            requestPlaylistExpand();

            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        Audio217099.this,
                        audioService.getClass());
                startService(stopIntent);
            }

            handled = true;

            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            applyShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            applyShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        // Share prefers the service's now-playing text when it is prepared, plus the item uri for
        // a remote item; otherwise it describes this list's current item. Example: now playing
        // Song from remote uri U gives the listening_to text for Song, a space, then U. An empty
        // result falls back to the app name.
        case R.id.share:
            String shareText = "";

            if (audioService != null && audioService.isPrepared()) {
                String track = audioService.getNowPlayingText();

                if (track != null && track.length() > 0 &&
                        !track.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, track);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = describeItem(audioItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position each time the screen leaves the foreground.
        saveListPosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when the text is non-empty and is hidden
                // otherwise; a missing title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(trackTitle);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the text has
                                // its height and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingInfoItem. A live stream goes to ShoutcastInfoTask unless
            // its uri equals lastBadHtml. An asset file goes to AssetInfoTask, and anything else
            // to StreamInfoTask. Every result ends in showTrackInfo or onTrackInfo, which remove
            // this progress dialog.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingInfoItem != null) {
                    final AudioItem audioItem = pendingInfoItem;

                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingInfoItem = audioItem;

                            // The task is kept in infoTask so the progress dialog's cancel can
                            // stop it; its result goes to showTrackInfo.
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onMetadataLoaded(LoadedItem metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 keep the URL in lastBadHtml. Other
                                    // failure codes are ignored.
                                    if (code == ShoutcastInfoTask.ERROR_UNPARSABLE || code == ShoutcastInfoTask.ERROR_UNREACHABLE) {
                                        lastBadHtml = url;
                                    }
                                }
                            });

                            infoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[] { audioItem.uri });
                            break;
                        }

                        // A stream whose last fetch failed gets the dialog with title and
                        // description only, without a new fetch.
                        showTrackInfo(audioItem, LoadedItem.empty());
                        break;
                    }

                    pendingInfoItem = audioItem;

                    // One listener serves both tag tasks. It removes the progress dialog, clears
                    // the fetch state, and uses the item title when the tags have none; a null
                    // info leaves artist, album and year empty.
                    TrackInfoListener tagListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            infoTask = null;
                            pendingInfoItem = null;

                            String title = (info != null) ? info.title : null;
                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);

                        infoTask = assetInfoTask;

                        try {
                            String assetUri = audioItem.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder songs and uri a.mp3 open songs/a.mp3, while an empty folder
                            // opens a.mp3.
                            String fileName = (assetFolder != null && !"".equals(assetFolder)) ?
                                    assetFolder + "/" + assetUri : assetUri;

                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with title
                            // and description, through a posted showTrackInfo with null metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }

                        break;
                    }

                    StreamInfoTask streamInfoTask = new StreamInfoTask(tagListener);

                    infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { audioItem.uri });
                }
                else if (handler != null) {
                    // With no pending item the progress dialog is removed and a toast says no info
                    // is available.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio217099.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
        }
    }

    /**
     * Checks the submenu entries matching the effective shuffle and repeat modes; an unlisted
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int shuffleId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(shuffleId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int repeatId;

                switch (mode) {
                case OFF:
                default:
                    repeatId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem menuItem = subMenu.findItem(repeatId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 are the ones set by setRingtoneWithPermission. pendingTrackIndex carries the
     * track position across the dialog. The pending state is cleared after every answer, including
     * denials and codes this screen did not issue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                // Codes this screen did not issue go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. A manager that had expanded the list is asked to
     * expand again. A saved list is reloaded if at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper2.onActivityRestart();

            PlaylistStatus playlistStatus = Audio217099_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch runs; onCreate treats its presence as an
        // info request still open.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog; when the dialog is not showing, no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action unless a bind is open or already requested, registers
     * each of the three broadcast receivers not yet registered, and redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!isBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.START",
                    null,
                    Audio217099.this, AudioService.class);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Receivers and the binding are released in the reverse of onStart. View fields are cleared so
     * the next start looks them up again. An expandable playlist is written out first, unless the
     * manager is saving or expanding it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !(Audio217099_PlaylistManager.isSaving(this))) {
            savePlaylistToFile();
        }

        // A running cache reconciliation is cancelled; it checks isCancelled between items.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true /* mayInterruptIfRunning */);
            cacheUpdateTask = null;
        }

        if (isBound || bindRequested) {
            unbindService(playerConnection);
            isBound = false;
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are released so onStart looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 means none, so the controls keep their background; the title text color
     * reaches applyThemeColors in every case, where -1 derives it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int titleTextColor) {
        if (newColor != -1) {
            swatchColor = newColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String intentAction = broadcastIntent.getAction();

            if ("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Applies the playlist manager's answers. A load or expansion takes the list from the
     * manager's shared slot, forces the effective shuffle and repeat modes onto it, syncs it into
     * the service and redraws the list. A missing file triggers an expansion, and an expansion
     * error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String intentAction = broadcastIntent.getAction();
            boolean restart;

            if ("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Decided before the list is replaced: true when the service has no list or holds
                // the same playlist as this screen's old one, so the new one is handed over as
                // well.
                restart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio217099_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // The loaded list, now carrying the modes just applied, is sent back for
                    // saving.
                    savePlaylistToFile();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null &&
                            isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                requestPlaylistExpand();
            }
            else if ("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Handled like a load but not sent for saving here, since the EXPAND request
                // already set the save-after-expanding flag.
                restart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist expandedPlaylist = Audio217099_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The indicator stops whether or not an expanded list was present.
                stopRefreshAnimation();
            }
            else if ("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
            }
            else if ("com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String statusString = broadcastIntent.getStringExtra(
                        "com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws when the status name is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Updates the controls from player broadcasts. Each broadcast is ignored while the service is
     * not playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String intentAction = broadcastIntent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = broadcastIntent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.STATE");
                broadcastIntent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra's name becomes an enum; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing shows the new title and the pause button and resets time and bar,
                // since the new track has not started.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets bar and time and blanks a real title, while the no_track
                // placeholder stays.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                // Playing redraws everything from the service, which also reposts the progress
                // ticker when the track is prepared.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Rows are redrawn after each state change so every row can show the current play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = broadcastIntent.getIntExtra(
                            "com.selbetro.campursari.mp3.terbaru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = broadcastIntent.getStringExtra(
                        "com.selbetro.campursari.mp3.terbaru.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the placeholder; after a stop, a real title
                // gives way to blank text, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR".equals(intentAction)) {
                // A player error message takes the title slot.
                String errorMessage = broadcastIntent.getStringExtra(
                        "com.selbetro.campursari.mp3.terbaru.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist, services and views
         * through it.
         */
        Audio217099 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached files count only when caching is enabled, and queued downloads start only
                // when downloading is allowed.
                boolean enableCache = CachePolicy.isCacheEnabled();
                boolean enableQueuing = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, isOurPlaylist is false, so every
                    // PLAYING or STREAMING row is marked stopped below.
                    AudioItem currentTrack = (isOurPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop checks for cancellation before each item, so onStop halts it
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isRightTrack = audioItem.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // A row flagged as downloaded whose file is gone, or whose cache
                                // is disabled, loses the flag.
                                if (cacheItem.downloaded) {
                                    boolean cacheFile = (enableCache &&
                                            activity.hasCachedFile(cacheItem.fileName));

                                    if (!cacheFile) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists and is reset to NONE when it does not.
                                    boolean cacheFile = (enableCache &&
                                            activity.hasCachedFile(cacheItem.fileName));

                                    if (cacheFile) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (enableQueuing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isOurPlaylist || !isRightTrack)) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track of this list becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's row gets STREAMING or PLAYING while audio plays,
                            // PAUSED while paused, and keeps its state otherwise.
                            if (isOurPlaylist && isRightTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the downloaded flags and states are checked
                    // against the files.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean cacheFile = (enableCache &&
                                            activity.hasCachedFile(cacheItem.fileName));

                                    if (!cacheFile) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFile = (enableCache &&
                                            activity.hasCachedFile(cacheItem.fileName));

                                    if (cacheFile) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
