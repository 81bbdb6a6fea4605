/*
 * Shows one playlist as a scrolling track list and drives playback of it through a bound audio
 * service. The list comes either from resource arrays, built directly in onCreate, or, when the
 * arrays mark it as expandable, from a separate playlist-manager service that loads, expands and
 * saves it as a JSON file and answers with local broadcasts that PlaylistManagerReceiver handles.
 * Playback commands go to the audio service as started intents, while the bound connection gives
 * direct reads of position, state and the service's own playlist, which onServiceConnected and
 * syncPlaylist reconcile with the local list. Shuffle and repeat modes persist in shared
 * preferences, and track context menus set ringtones after settings and storage permissions pass,
 * cache tracks, or open a track-info dialog filled by background metadata tasks. Binding and
 * receiver registration happen in onStart and are undone in onStop.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * The activity is its own click listener and its own adapter select and menu listener, which is
 * why refreshList passes this three times to the TrackListAdapter constructor.
 */
public class Audio217091 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {
    /**
     * Context-menu group ids. The first three also serve as runtime-permission request codes in
     * setSoundWithPermission and are matched again in onRequestPermissionsResult. They are not
     * RingtoneManager types: RingtoneManager uses 1 for ringtone, 2 for notification and 4 for
     * alarm, so CONTEXT_TYPE_ALARM (3) must be translated before it reaches setAsSound.
     */
    private static final int CONTEXT_TYPE_RINGTONE = 1, CONTEXT_TYPE_NOTIFICATION = 2, CONTEXT_TYPE_ALARM = 3;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, but onCreateTrackContextMenu in this
     * class adds only groups 1, 2, 3, 4 and 6.
     */
    private static final int CONTEXT_TYPE_SHARE = 4, CONTEXT_GROUP_TRACK_INFO = 6, CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_CACHE = 12, CONTEXT_CANCEL_DOWNLOAD = 13, CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_RESUME = 15, CONTEXT_PAUSE = 16, CONTEXT_STOP = 17, CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE_CACHED_FILE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it before
     * resuming a pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed-dialog ids used with showDialog and removeDialog. They are a separate id space from
     * the context-menu groups, so DIALOG_TRACK_INFO sharing the value 2 with
     * CONTEXT_TYPE_NOTIFICATION does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so every instance of this activity shares one helper; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean firstRun = true;

    /**
     * Vibrant swatch color last applied to the music-controls background; it stays 0 until
     * onToolbarSwatchReady receives a non-white swatch.
     */
    private int toolbarColor;
    /**
     * Color.WHITE has the int value -1, so the themeColor == -1 check in onCreate is true on
     * creation and replaces this with the app theme color. The value is also passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeColor = Color.WHITE;

    /**
     * Carry the requested sound kind and track position across the asynchronous permission dialog,
     * the system settings screen and the permission callback. A value of -1 means nothing is
     * pending, and each path that ends one of those flows sets both back to -1.
     */
    private int pendingType = -1, pendingPosition = -1;
    /**
     * Last text given to the title view. It is kept even when the view is missing, saved in the
     * instance bundle, and compared against the no-track string by updatePlaybackUi and the state
     * receiver to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a second message updates the same toast via
     * setText instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons and texts. Both start as the same translucent white and are
     * recomputed by applyThemeColors; the shuffle and repeat indicators use activeColor for an
     * enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindingPending marks a bindService call whose callback may not have arrived, so onStart does
     * not bind twice and onStop still unbinds. cacheBound follows the cache connection callbacks.
     */
    private boolean serviceBound = false, bindingPending = false, cacheBound;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every method
     * checks it for null, because clicks, menu items and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * When this is null, the cache actions in onContextItemSelected send the same request to
     * AudioCacheService as a started intent instead of a direct call.
     */
    private AudioCacheService cacheService;

    /**
     * The three receivers are created and registered with the local broadcast manager in onStart,
     * then unregistered and set to null in onStop; the null checks in onStart keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, which must run before onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; the task reads this activity's playlist and services from a
     * background thread.
     */
    private CacheSyncTask cacheSync;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved across recreation,
     * re-applied after layout in onPrepareDialog, and reset to 0 whenever fresh info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog's sections. onPrepareDialog hides the heading, divider and
     * text of any section whose string is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched. While it is non-null, onSaveInstanceState stores it
     * and onCreate treats track info as pending; the success and failure paths set it back to
     * null.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption allowed and drop the reference.
     */
    MetadataTask metadataTask;
    /**
     * Stream URL stored by the stream-metadata error callback for the two error codes it checks.
     * isNewHtml compares against it, so that stream is not fetched again and its dialog opens with
     * title and description only. The volatile modifier makes a write from one thread visible to
     * reads from another.
     */
    volatile String lastHtml;
    /**
     * playlistExpandable decides whether the list is loaded and saved through the playlist
     * manager, including the save in onStop and the reload in onRestart. needsAutoPlay, when set,
     * makes the first track play once both the service and the list are ready. retainingInstance
     * is set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean playlistExpandable, needsAutoPlay, retainingInstance;

    /**
     * Looked up in onCreate and assumed present: several methods call recyclerView.getAdapter()
     * without a null check on the view.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row in saveListState and to scroll back to it in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /** Reference to the Refresh button in the Toolbar. */
    private MenuItem refreshItem;

    /**
     * If true (and value of {@link #needRefreshAction} is true), sets the refresh action icon to animate
     * when the Toolbar is shown.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * True while the track-info dialog should be visible. The dialog's OK button and cancel clear
     * it, and it is saved in the bundle so that after recreation onPrepareDialog refills the
     * dialog and onCreate shortens the playlist load age to 0.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and swapped for the service's own instance in onServiceConnected when both
     * hold the same playlist.
     */
    private Playlist playlist;

    private AdHelper adHelper;

    /**
     * Views below are found lazily with findViewById and cached. onStop clears seekBar and
     * titleView, so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Toggled by the blink runnable each time it runs, alternating the current-time label between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so posted
     * runnables run on the main thread; task callbacks use it before touching dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * rotation holds the display rotation read in onCreate. autoPlayIndex comes from the launching
     * intent's AutoPlayTrack extra, with -1 meaning none; onServiceConnected or refreshList
     * consumes it once and resets it to -1.
     */
    private int rotation = -1, autoPlayIndex = -1;

    /**
     * Feature switches that decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the options-menu share switch also decides whether the
     * share action stays in the toolbar.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareInContextMenu = true, shareInOptionsMenu = true;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds, both from onStart and from
        // playTrack. It adopts or seeds the service's playlist, then starts any pending auto-play,
        // so a track chosen before the bind completed is still played.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; because get() may return
            // null, audioService can be null here even though serviceBound is set, and the later
            // steps check it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // Refreshes seek bar, buttons and title first; when the service is not on this
            // playlist this shows the no-track state.
            updatePlaybackUi();
            // A service already paused on this playlist gets the current-time label blinking again
            // after rebinding, matching what the Paused broadcast does.
            if(audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(blinkController != null) blinkController.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, receives the local list with the error
                // count reset and autoplay off, so it holds this playlist without starting
                // playback on its own.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter recyclerAdapter = (TrackListAdapter)recyclerView.getAdapter();
                    if(recyclerAdapter != null) recyclerAdapter.setPlaylist(servicePlaylist);
                }

                // A specific auto-play index wins over the play-first-track flag, and both are
                // cleared so the request runs once. For example, a launch intent with
                // AutoPlayTrack 3 plays track 3 here and leaves autoPlayIndex at -1.
                if(autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                }
                else if(needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Indicators are refreshed last because the playlist may have just been replaced; the
            // saved preferences take priority over the playlist's own modes.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and points it at the shared cache file before merging the
        // per-screen cache file into it through mergeAndDeleteCache, so the current cache is set
        // before the merge runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio217091_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adHelper = null;
        }
    };

    /**
     * The blink runnable flips the current-time label's visibility on each run; stopBlinking stops
     * the controller and forces the label visible again, since a run may have left it hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked up the label.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Polls the bound service for the playback position and reschedules itself one second
        // later only while the service reports playing, so the chain ends on its own after pause
        // or stop. updatePlaybackUi posts the first run.
        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none; that branch still passes -1 to the
                // seek bar, which ProgressBar clamps to its minimum, and shows 0:00 as the label.
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Posting through the seek bar's own message queue ties the updates to that view.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share line for one track. Present parts follow the title in parentheses,
     * separated by commas: title Song, no artist, album A and year 1999 give Song (A, 1999).
     * Remote items get a space and their uri appended. Without a title the uri alone is used, and
     * with neither the empty text goes into the R.string.listening_to template.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if(audioItem != null) {
            String title = audioItem.title, artist = audioItem.artist;
            String album = audioItem.album, year = audioItem.year;
            if(title != null && title.length() > 0) {
                nowPlayingText = title;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if(haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if(haveArtist) {
                        nowPlayingText += artist;
                        if(haveAlbum) nowPlayingText += ", " + album;
                        if(haveYear) nowPlayingText += ", " + year;
                    }
                    else if(haveAlbum) {
                        nowPlayingText += album;
                        if(haveYear) nowPlayingText += ", " + year;
                    }
                    else if(haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // For a remote track the URI follows the text after one space, for example Song
                // (A) followed by the uri.
                if(audioItem.isRemote()) nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + audioItem.uri;
            }
            else {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the pending type and position first, because a granted permission arrives later in
     * onRequestPermissionsResult, which reads pendingPosition. The menu type doubles as the
     * permission request code. With storage permission already granted the sound is set at once
     * and the pending values are cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation
            // first; OK requests the permission and either of the other dismissals clears the
            // pending values.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType equals type here, so the request code still tells
                            // onRequestPermissionsResult which sound kind was asked for.
                            ActivityCompat.requestPermissions(Audio217091.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        default:
                            pendingType = pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = pendingPosition = -1;
                    }
                });
            }
            else {
                // The request code is the menu type (1, 2 or 3), which onRequestPermissionsResult
                // maps to the matching RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Translates menu types to RingtoneManager types, for example CONTEXT_TYPE_ALARM (3)
            // to TYPE_ALARM (4). A type outside these three does nothing except clear the pending
            // values.
            switch(type) {
            case CONTEXT_TYPE_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            case CONTEXT_TYPE_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_TYPE_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            pendingType = pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum age in
     * milliseconds as an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.action.LOAD", null, this, Audio217091_PlaylistManager.class);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217091_playlist.json");
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from the stream metadata listener. It drops the task and item references at once,
     * then posts the dialog work to the main-thread handler, because showDialog, removeDialog and
     * the view updates must run there.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadedItem loadedItem) {
        metadataTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackInfo;
                    // A null result, or the empty result passed for a stream that is not fetched
                    // again, shows only the item title and leaves the stream section empty, so
                    // onPrepareDialog hides it.
                    if(loadedItem == null || loadedItem == LoadedItem.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfo = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        // With a current song, the title reads as the item title, two line
                        // separators, then the song title; otherwise just the item title.
                        trackInfoTitle = loadedItem.getSongTitle().length() > 0 ? audioItem.title + newline + newline
                            + loadedItem.getSongTitle() : audioItem.title;
                        // Five lines from the loaded stream data: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfo = getString(loadedItem.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, loadedItem.currentListeners, loadedItem.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, loadedItem.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, loadedItem.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, loadedItem.bitrate);
                    }
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are blanked so values from a file track shown earlier
                    // do not reappear in a stream's dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog through onCreateDialog only the first time,
                    // but calls onPrepareDialog on every show, which is where the fields set above
                    // are written into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL resets the shuffle icon
     * and tints it inactive, and any other value does the same but applies its tint and returns
     * inside the switch. Nothing happens when the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        Resources resources = getResources();

        ImageButton buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
        // The controls come from a view stub in onCreate, so the indicator may be absent from the
        // layout.
        if(buttonView == null) return;

        int color = Color.TRANSPARENT;

        switch(shuffleMode) {
        case SEQUENTIAL:
            buttonView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;
        case SHUFFLE:
            color = activeColor;
            break;
        default:
            buttonView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }

        buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local list first, shuffling it when turned on, then to the service's
     * list. Afterwards the rows are redrawn, the indicator updated, the mode saved under
     * PLAYLIST_MODE, and a non-empty message shown; the options-menu paths pass null and show
     * none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update shuffle mode of playlist.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // Update shuffle mode of service playlist, if different from local playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list whose order already matches the just-shuffled local list, such as
                // one instance shared by both after syncing, is not shuffled a second time, so
                // both stay in the same order.
                boolean shouldShuffle = (playlist == null || !servicePlaylist.hasSameOrder(playlist));
                if(shouldShuffle) servicePlaylist.shuffle();
            }
        }

        // The rows show the new order at once.
        if(recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();

        // Update shuffle indicator.
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode to application preferences, if available.
        SharedPreferences preferences = getPrefs();
        // The enum name is stored, and getSavedShuffleMode reads it back with valueOf, so renaming
        // a ShuffleMode constant makes an old saved value throw IllegalArgumentException when
        // read.
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show pop-up message, if one is requested.
        if(message != null && message.length() > 0) showToast(message);
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, ALL_TRACKS the plain icon with the active tint. The primary-color filter
     * set for ALL_TRACKS is replaced by the final setColorFilter call, since an ImageView holds
     * one color filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Resources resources = getResources();

        ImageView buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if(buttonView == null) return;

        int color = Color.TRANSPARENT;

        switch(repeatMode){
            case OFF:
                buttonView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                buttonView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                buttonView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                buttonView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                buttonView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service first when bound, then to the local list, the indicator and
     * the REPEAT_MODE preference. A change made here while the service is unbound still reaches it
     * later through the saved preference and the playlist's own field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Change repeat mode of service, if bound.
        if(audioService != null) audioService.setRepeatMode(repeatMode);

        // Change repeat mode of playlist.
        if(playlist != null) playlist.repeatMode = repeatMode;

        // Change repeat indicator.
        updateRepeatIndicator(repeatMode);

        // Save repeat mode to application preferences, if available.
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show pop-up message, if one is requested.
        if(message != null && message.length() > 0) showToast(message);
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by comparing which with
     * DialogInterface.BUTTON_POSITIVE. The separate cancel listener covers the back key and
     * touches outside the dialog, which produce no button click.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when asked and the service is on this
     * playlist, play in every other case, so a different list playing in the service still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean makeActive) {
        makeActive = makeActive && isPlayingCurrentPlaylist();

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(makeActive) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(makeActive) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file present at the path
     * the service builds for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the one last stored by the stream error callback;
     * a null URL gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Stores the pending sound request, explains why the setting is needed and, on OK, opens the
     * system page for changing system settings scoped to this app's package. onActivityResult
     * resumes with setSoundWithPermission only if the permission was granted.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selbetro.campursari.mp3.terbaru"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingType = pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = pendingPosition = -1;
            }
        });
    }

    /**
     * Hands the service the incoming list. When the service already holds one that does not match
     * the local list, it must be the same playlist, otherwise the method returns without touching
     * the service, and the service's current track is carried into the new list. Callers assign
     * the playlist field before calling, so the matches check compares against the incoming list.
     */
    private void syncPlaylist(Playlist inPlaylist) {
        if(audioService == null || inPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.ensureInitialized();
            // If the service's list already matches, the index lookup is skipped and only the
            // playback state is copied.
            if(!servicePlaylist.matches(playlist)) {
                if(!servicePlaylist.isSamePlaylist(inPlaylist)) return;

                // Find the service's current track in the new playlist.
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only if the new list's item there is the
                // track the service is playing. Otherwise the track is looked up in the new list,
                // first by item and then by uri.
                if(index == -1 || !AudioItem.areSameTrack(inPlaylist.getItem(index), audioService.getCurrentItem())) {
                    // Example: the service plays item X at index 4, but the new list holds X at 6.
                    // The check at 4 fails, indexOf finds 6, and the new list's current index
                    // becomes 6. If neither lookup finds X, index stays -1 and isValidIndex
                    // rejects it, leaving the new list's own index.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        index = inPlaylist.indexOf(currentItem);
                        if(index == -1) index = inPlaylist.indexOf(currentItem.uri);
                    }
                    else {
                        index = -1;
                    }
                }
                if(inPlaylist.isValidIndex(index)) inPlaylist.setCurrentIndex(index);
            }
            // Copies the service's actual state so the rows and the saved playerState reflect it.
            inPlaylist.playerState = audioService.getPlaybackState();
        }
        // Also reached when the service held no list, which simply installs the new one.
        audioService.setPlaylist(inPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * Skips null or empty messages; the toast is created once with empty text and then reused for
     * each message.
     */
    private void showToast(String message) {
        if(message == null || message.length() <= 0) return;
        if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Derives both tints and applies them to the controls. A white argument means derive the
     * active color as the contrast color of the toolbar theme's base; any other value is used
     * directly. The inactive color is the toolbar base blended with the active one; without a
     * toolbar theme attribute, both keep the earlier active value.
     */
    private void applyThemeColors(int containerColor) {
        if(containerColor == Color.WHITE) {
            int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarResId != 0) {
                int themeBaseColor = ThemeUtils.getThemeValue(this, toolbarResId);
                activeColor = ThemeUtils.getContrastColor(themeBaseColor);
            }
        }
        else {
            activeColor = containerColor;
        }

        // Inactive falls back to active, so without a toolbar theme the indicators cannot show on
        // and off states by color.
        inactiveColor = activeColor;

        int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarResId != 0) {
            int baseColor = ThemeUtils.getThemeValue(this, toolbarResId);
            inactiveColor = ThemeUtils.blendColors(baseColor, activeColor);
        }

        // Play, pause, previous, next, title and both time labels take the active tint.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator set
        // their real state when the service connects or a playlist arrives.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone-capable device. Each failure shows its own long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if(!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if(audioItem != null) {
                // A live stream has no finite file, so it cannot become a ringtone, notification
                // or alarm sound.
                if(audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones are refused on devices reporting PHONE_TYPE_NONE; isPhoneDevice treats
                // a missing telephony service as a phone.
                if(!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label once and caches it; the same pattern is used for the
     * current-time label and the title.
     */
    private void setCurrentTotalTime(String timeText) {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(timeText);
    }

    /**
     * Sets the local current index, then fetches the item through the adapter, whose positions
     * equal playlist indexes. Without an adapter, an item or a bound service it returns silently
     * after the index change. Otherwise it hands the service this playlist and sends a play intent
     * carrying the index.
     */
    private void playTrack(int index) {
        if(playlist != null) playlist.setCurrentIndex(index);

        TrackListAdapter recyclerAdapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (recyclerAdapter != null) ? (AudioItem)recyclerAdapter.getItem(index) : null;
        if(audioItem == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes the next setTrackTitle look it up again.
        titleView = null;

        // When not yet bound, a bind starts with the same intent and the UI refresh waits for
        // onServiceConnected; when bound, the UI is refreshed at once.
        if(!serviceBound) {
            bindingPending = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String timeText) {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Returns audio_event: Audio in lower case is audio, followed by _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only RingtoneManager ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException, so callers must translate menu types first.
     */
    private String getSoundTypeName(int type) {
        switch(type){
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * statusText is set even when the title view is missing, so the text still survives in the
     * saved bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(title);
    }

    /**
     * Installs a fresh playlist in the manager with this screen's name, current modes and the
     * class name as id, then passes the resource array ids for files, titles, descriptions and
     * types and asks the manager to expand and save it. The refresh animation runs until a
     * PLAYLIST_EXPANDED broadcast or an ERROR broadcast with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217091_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio217091/playlist_5";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeOrDefault();
        playlistBuilder.repeatMode = getRepeatModeOrDefault();
        // Same id as the list built from resources in onCreate.
        playlistBuilder.id = getClass().getName();
        Audio217091_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217091_track_files);
        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217091_track_titles);
        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217091_track_descriptions);
        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217091_track_types);
        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217091_playlist.json");
        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
     * to the saved row. With a list and a bound service it also consumes any pending auto-play
     * request.
     */
    private void refreshList() {
        if(recyclerView == null) return;

        // Set adapter or refresh it.
        if(recyclerView.getAdapter() == null) recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217091));
        else {
            TrackListAdapter recyclerAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if(recyclerAdapter != null) recyclerAdapter.setPlaylist(playlist);
        }

        // Restore last position in list.
        restoreListPosition();

        if(playlist != null && audioService != null) {
            boolean playingCurrentPlaylist;
            if(autoPlayIndex >= 0) {
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay happens only if the service is stopped, or it is paused on another
                // playlist. autoPlayIndex is cleared either way, so the request runs at most once.
                boolean conditionTrue = audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);
                if(conditionTrue) playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                needsAutoPlay = false;
            }
            else if(needsAutoPlay) {
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean conditionTrue = audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);
                if(conditionTrue) playTrack(0);
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * activity-private file that getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selbetro.campursari.mp3.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF when nothing is saved and returns
     * null only when getPrefs gives null, so the playlist and service fallbacks run only in that
     * case.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) repeatMode = playlist.repeatMode;
            else repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as for repeat mode: saved preference, defaulting to SEQUENTIAL when nothing is
     * stored, then the playlist's mode, then the service's.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) shuffleMode = playlist.shuffleMode;
            else shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if(preferences != null) repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if(preferences != null) shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Activity.getPreferences uses a file named after this activity class, so the saved row is
     * kept per screen; with nothing saved the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, which is -1 when no row is fully visible and is then
     * stored as 0, together with the playlist's state name and current index. commit writes
     * synchronously, so the values are on disk before the caller continues.
     */
    private void saveListState() {
        if(layoutManager != null) {
            // Save current list position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save playback state.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the current-time label.
     */
    private void resetSeekBar() {
        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound service and a local list that is the same playlist the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * On API 23 and above the write-settings permission must be granted by the user in system
     * settings; below that it is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as a phone, so only a device that positively reports no
     * phone radio is excluded.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu calls this again once the item is available.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh action view, which ends its animation, and drops any request still
     * waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each call. When the service is missing or plays another list,
     * everything is reset to the no-track state and the rows are redrawn. Otherwise, once the
     * service is prepared, it sets the seek range to the duration, fills position and times,
     * restores the title when appropriate and starts the progress updater if playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) return;

        if(audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setCurrentTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if(recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            return;
        }
        else {
            seekBar.setEnabled(true);

            if(audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced with the service's text only when no view is cached, no
                // text was set, or the no-track string is showing, so an error message or newer
                // broadcast text is not overwritten.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 means unknown and shows 0:00.
                int duration = audioService.getDuration();
                String timeText = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                setCurrentTotalTime(timeText);

                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service plays this playlist; the time label
            // follows the drag either way.
            final SeekBar.OnSeekBarChangeListener seekChanged = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        if(isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            };

            seekBar.setOnSeekBarChangeListener(seekChanged);

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its static setter, then asks it to write the
     * JSON file; the PLAYLIST_SAVED broadcast that follows is ignored by the receiver.
     */
    private void savePlaylist() {
        Context context = this;
        Intent serviceIntent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.action.SAVE", null, context, Audio217091_PlaylistManager.class);
        serviceIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217091_playlist.json");
        Audio217091_PlaylistManager.setCurrentPlaylist(playlist);
        context.startService(serviceIntent);
    }

    /**
     * Acts only once the current-time label has been looked up.
     */
    private void stopBlinking() {
        if(blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if(position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track position and the group id carries the action, which is
     * how onContextItemSelected recovers both. Invalid positions get no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if(audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on phone-capable devices, matching the check in
        // setAsSound.
        if(ringtoneEnabled && isPhoneDevice()) contextMenu.add(CONTEXT_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationEnabled) contextMenu.add(CONTEXT_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled) contextMenu.add(CONTEXT_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareInContextMenu) contextMenu.add(CONTEXT_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217091_activity_title);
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
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared static helper with the
        // material style key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if(vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingPosition != -1) setSoundWithPermission(pendingType, pendingPosition);
            }
            else {
                pendingType = pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null) return;

        int id = view.getId();

        if(id == R.id.play) {
            if(audioService != null) {
                // Play first hands this list to the service, so pressing play while the service
                // holds another playlist switches it to this one, starting at the local current
                // index or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(id == R.id.prev) {
            if(isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            switch(repeatMode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default:  break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int menuTrackIndex = menuItem.getItemId();
        if(menuTrackIndex == -1) return super.onContextItemSelected(menuItem);
        int menuItemGroupId = menuItem.getGroupId();

        switch(menuItemGroupId) {
            // Stores the track, then shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case CONTEXT_GROUP_TRACK_INFO:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuTrackIndex);
                    if(audioItem == null) break;
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            // Setting a sound needs two grants in sequence: the system write-settings permission
            // on API 23 and above, then external storage; the notification and alarm cases below
            // follow the same order.
            case CONTEXT_TYPE_RINGTONE:
                if(ringtoneEnabled) {
                    if(!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_TYPE_RINGTONE, menuTrackIndex);
                        break;
                    }
                    setSoundWithPermission(CONTEXT_TYPE_RINGTONE, menuTrackIndex);
                }
                break;
            case CONTEXT_TYPE_SHARE:
                if(shareInContextMenu) {
                    String trackInfo = "";
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuTrackIndex);
                        if(audioItem != null) {
                            // Shares the text built by getNowPlayingText, falling back to the
                            // listening-to template with the app name when that text is empty.
                            trackInfo = getNowPlayingText(audioItem);
                            if(trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) startActivity(intent);
                }
                break;
            case CONTEXT_TYPE_NOTIFICATION:
                if(notificationEnabled) {
                    if(!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_TYPE_NOTIFICATION, menuTrackIndex);
                        break;
                    }
                    setSoundWithPermission(CONTEXT_TYPE_NOTIFICATION, menuTrackIndex);
                }
                break;
            case CONTEXT_TYPE_ALARM:
                if(alarmEnabled) {
                    if(!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_TYPE_ALARM, menuTrackIndex);
                        break;
                    }
                    setSoundWithPermission(CONTEXT_TYPE_ALARM, menuTrackIndex);
                }
                break;
            // Play and resume both restart the chosen track through playTrack.
            case CONTEXT_PLAY_TRACK:
            case CONTEXT_RESUME:
                playTrack(menuTrackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case CONTEXT_PAUSE:
                if(audioService != null && playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_STOP:
                if(audioService != null && playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_REWIND:
                // On the current track rewind seeks to 0 and resets the cached size; on any other
                // track it only resets the cached size when the cache service is bound. The rows
                // are redrawn only when something changed.
                boolean updateList = false;
                if(audioService != null && playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) cacheService.setItemSize(playlist.getUri(menuTrackIndex), 0);
                        updateList = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(menuTrackIndex), 0);
                        updateList = true;
                    }
                    if(updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Download-and-play wraps a play intent in a PendingIntent for the cache service to
            // fire after the download finishes. It also carries the playlist id, manager action
            // prefix, title and a PendingIntent that reloads the saved playlist. Separate
            // IdGenerator request codes keep the two PendingIntents distinct, because
            // PendingIntents with equal intents and request codes are reused.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(menuTrackIndex);
                    if(item == null || !item.isDownloadable() || item.type.isLiveStream()) break;
                    int requestCode = IdGenerator.next();
                    Playlist inPlaylist = playlist;
                    String title = item.title;
                    Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", menuTrackIndex);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
                    if(inPlaylist != null) intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_ID", inPlaylist.id);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio217091_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TITLE", title);
                    Intent loadIntent = Audio217091_PlaylistManager.createLoadIntent(this, "Audio217091_playlist.json");
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if(pendingIntent != null) {
                        // A bound cache service gets the request directly; otherwise the same
                        // request goes to AudioCacheService as an intent with autoplay enabled.
                        if(cacheService != null) {
                            cacheService.downloadItem(item.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Caching downloads the file without playing it; live streams and items that are not
            // downloadable are skipped.
            case CONTEXT_CACHE:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(menuTrackIndex);
                    if(item == null || !item.isDownloadable() || item.type.isLiveStream()) break;
                    if(cacheService != null) {
                        cacheService.startDownload(item.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if(playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(menuTrackIndex);
                    if(item != null) cacheService.cancelDownload(item.uri);
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case CONTEXT_DELETE_CACHED_FILE: {
                if(playlist == null) break;
                AudioItem item = playlist.getItem(menuTrackIndex);
                if(item == null) break;
                if(cacheService == null) {
                    Intent deleteIntent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", item.uri);
                    startService(deleteIntent);
                }
                else {
                    cacheService.deleteCachedFile(item.uri);
                }
                break;
            }
            default: return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle instance) {
        super.onCreate(instance);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio217091_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, ViewStub does not overwrite the inflated root's id, so the view
            // keeps the id set in the music_controls layout.
            stub.setInflatedId(View.NO_ID);
            // With View.NO_ID the inflated controls keep their own id, so the later findViewById
            // calls for the controls still work.
            View contentView = stub.inflate();
            if(contentView == null) stub.setVisibility(View.GONE);
        }

        // This activity handles clicks on all six controls; any control missing from the layout is
        // skipped.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton buttonView = (ImageButton)findViewById(R.id.prev);
        if(buttonView != null) buttonView.setOnClickListener(this);

        buttonView = (ImageButton)findViewById(R.id.next);
        if(buttonView != null) buttonView.setOnClickListener(this);

        buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(buttonView != null) buttonView.setOnClickListener(this);

        buttonView = (ImageButton)findViewById(R.id.indicator_repeat);
        if(buttonView != null) buttonView.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Because themeColor starts as Color.WHITE, whose value is -1, this lookup runs on each
        // creation.
        if(themeColor == -1) themeColor = AppUtils.getThemeColor(this);

        // True while track info is being shown or fetched.
        boolean trackInfoPending;
        if(instance != null) {
            // Restores dialog content, the last failed stream URL, the title text and the
            // refresh-action flags. Info counts as pending when the dialog was showing or a fetch
            // was in progress.
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastHtml = instance.getString("LastBad7Html");
            trackInfoItem = (AudioItem)instance.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            statusText = instance.getString("StatusText");
            if(statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // A busy manager, for example after rotation during a load, gets no second request.
        if(!Audio217091_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217091_track_types, R.array.Audio217091_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // One day. When a track-info dialog is
                // showing or being fetched, the age limit drops to 0 instead.
                long maxAgeMilliseconds = ((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // received by the playlist receiver once onStart registers it.
                loadPlaylist(maxAgeMilliseconds);
            }
            else { // Playlist is not expandable, so create list from embedded arrays.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio217091/playlist_5";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio217091_track_files, R.array.Audio217091_track_titles,
                    R.array.Audio217091_track_descriptions, R.array.Audio217091_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModeOrDefault();
                playlistBuilder.repeatMode = getRepeatModeOrDefault();
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                // A list built from resources is shown immediately, without waiting for a
                // broadcast.
                refreshList();
            }
        }
        else {
            // On a fresh start expandability is computed here; after recreation it was already
            // restored from the bundle.
            if(instance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217091_track_types, R.array.Audio217091_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio217091_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper2.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Display rotation is recorded when the activity is created.
        if(display != null) rotation = display.getRotation();

        // White asks applyThemeColors to derive the tints from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if(id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
        }
        else if(id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        }
        else dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareInOptionsMenu) {
            MenuItem itemMenu = menu.findItem(R.id.share);
            if(itemMenu != null) {
                itemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(itemMenu != null) {
                    itemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper2.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
        String statusMessage;
        Intent intent;

        switch(item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            case R.id.share :
                statusMessage = "";
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if(currentAudioItem != null && currentAudioItem.isRemote()) {
                        if(statusMessage.length() > 0) statusMessage += " ";
                        statusMessage += currentAudioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    statusMessage = getNowPlayingText(playlist.getCurrentItem());
                }
                if(statusMessage.length() == 0) statusMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(intent);
                itemSelected = true;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemSelected = true;
                break;
            default:
                break;
        }

        return itemSelected ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // A missing or empty title shows the track-has-no-title placeholder.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(title);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; before layout the scroll view has no content height to scroll
                        // into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Copied to a final local so the listeners below can use it after trackInfoItem is
            // cleared.
            final AudioItem audioItem = trackInfoItem;
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    // A stream is fetched only when its URL differs from the stored failed one;
                    // the progress dialog stays up until showTrackInfo removes it.
                    if(isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(LoadedItem loadedItem) {
                                showTrackInfo(audioItem, loadedItem);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only codes -3 and -1 keep the URL. Other errors are ignored.
                                if (code == ShoutcastInfoTask.ERROR_UNPARSABLE || code == ShoutcastInfoTask.ERROR_UNREACHABLE) {
                                    lastHtml = url;
                                }
                            }
                        });
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream that failed before shows title and description without stream data.
                    showTrackInfo(audioItem, LoadedItem.empty());
                    return;
                }

                trackInfoItem = audioItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    // Removes the progress dialog, fills the dialog from the returned info, or
                    // blanks artist, album and year on null, and clears trackInfoItem so a later
                    // save does not mark a fetch as still running.
                    @Override
                    public final void onTrackInfo(TrackInfo trackinfo) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        metadataTask = null;
                        trackInfoTitle = audioItem.title;
                        if (trackinfo != null) {
                            trackInfoArtist = trackinfo.artist;
                            trackInfoAlbum = trackinfo.album;
                            trackInfoYear = trackinfo.year;
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        trackInfoItem = null;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if(audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    metadataTask = assetInfoTask;
                    try {
                        // The asset path joins folder and uri, for example folder music and uri
                        // a.mp3 give music/a.mp3; a null or empty folder leaves just the uri.
                        String uri = audioItem.uri, folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch(IOException e) {
                        // openFd fails for a missing asset and for assets stored compressed; the
                        // dialog then shows only title and description, posted to the main thread.
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch, for example after recreation without a pending fetch, shows a
            // placeholder dialog with no details.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = getString(R.string.track_has_no_title);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
        if(itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                itemMenu = subMenu.findItem(selectedId);
                if(itemMenu != null) itemMenu.setChecked(true);
            }
        }

        itemMenu = menu.findItem(R.id.repeat_mode);
        if(itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int selectedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: selectedId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: selectedId = R.id.repeat_mode_all; break;
                    default: selectedId = R.id.repeat_mode_off; break;
                }
                itemMenu = subMenu.findItem(selectedId);
                if(itemMenu != null) itemMenu.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case CONTEXT_TYPE_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            case CONTEXT_TYPE_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_TYPE_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper2.onActivityRestart();
            PlaylistStatus playlistStatus = Audio217091_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(playlistStatus == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);

        if(trackInfoItem != null) instance.putParcelable("GettingTrackInfo", trackInfoItem);

        instance.putString("LastBad7Html", lastHtml);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);
        instance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instance.putBoolean("NeedRefreshAction", needRefreshAction);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind already in flight is not repeated when onStart runs again before the callback
        // arrives.
        if(!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio217091_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if(cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // A pending bind is also undone, because bindService registers the connection before the
        // callback arrives.
        if(serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh view lookups after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // inner class -----
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's list with the saved modes, sync the
         * service, and refresh the rows and indicators; LOADED also saves the list, refreshes the
         * playback UI and resumes blinking when paused. NOT_LOADED expands from resources,
         * EXPANDED stops the refresh animation, and an ERROR with ERROR_EXPANDING stops it too.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String playlistAction = intent.getAction();
            if("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistAction)) { // loaded
                // Computed before the list is replaced, so a service holding no list or the old
                // local playlist is handed the new one below.
                boolean serviceIsSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist inPlaylist = Audio217091_PlaylistManager.getCurrentPlaylist();
                if(inPlaylist != null) {
                    playlist = inPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio217091.this.syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    savePlaylist();
                    if(serviceIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkController != null) blinkController.start();
                    }
                }
            }
            else if("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistAction)) { // not loaded
                expandPlaylist();
            }
            else if("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistAction)) { // expanded
                boolean serviceIsSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist inPlaylist = Audio217091_PlaylistManager.getCurrentPlaylist();
                if(inPlaylist != null) {
                    playlist = inPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio217091.this.syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if(serviceIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistAction)) { // saved; do nothing

            }
            else if("com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.broadcast.ERROR".equals(playlistAction)) {
                // The status extra must be a PlaylistStatus name; valueOf throws for any other
                // non-null string.
                String statusText = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Expansion failed, so stop the refresh animation in the Toolbar.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both registered actions are accepted and ignored, so a ringtone result brings no toast
         * or UI change here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String audioAction = intent.getAction();
            if("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET".equals(audioAction)) { // ringtone set; do nothing

            }
            else if("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR".equals(audioAction)) { // error; do nothing

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service plays another playlist. State changes update
         * buttons, blinking and title, position changes move the seek bar, text changes update the
         * title, and errors show their message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String audioAction = intent.getAction();
            if(!isPlayingCurrentPlaylist()) return;

            if("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED".equals(audioAction)) { // state changed
                final String stateValue = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.STATE");
                intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; a missing extra makes valueOf
                // throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Preparing:
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkController != null) blinkController.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's state display follows
                // the service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if(recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            }
            else if("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED".equals(audioAction)) { // position changed
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(audioAction)) { // text changed
                String nowPlayingText = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text from a stopped service is
                // blanked unless the title shows the no-track string, matching the Stopped
                // handling above.
                if(nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
                else {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED".equals(audioAction)) { // track changed; do nothing

            }
            else if("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR".equals(audioAction)) { // error
                String errorMessage = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.ERROR_MESSAGE");
                if(errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Walks the playlist off the main thread, reconciling each cache entry with the files on disk
     * and with the service's current track. It returns whether any entry changed, and
     * onPostExecute redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads it without a null check.
         */
        Audio217091 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean currentTrackChanged = false;

            if(activity.playlist != null && activity.cacheService != null) {
                // The cache and download policy flags are read once per run.
                boolean isCacheAllowed = CachePolicy.isCacheEnabled();
                boolean isDownloadAllowed = CachePolicy.isDownloadAllowed();

                if(activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against an empty item
                    // instead of the service's current item.
                    AudioItem currentServiceItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for(int track = 0, count = activity.playlist.size(); track < count && !isCancelled(); ++track) {
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if(audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameTrack(currentServiceItem);
                        if(activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // An entry flagged as downloaded whose file is missing, or with
                            // caching disabled, loses its flag.
                            if(cacheItem.downloaded) {
                                boolean isCached = (isCacheAllowed && activity.hasCachedFile(cacheItem.fileName));
                                if(!isCached) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    currentTrackChanged = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = (isCacheAllowed && activity.hasCachedFile(cacheItem.fileName));
                                if(isCached) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                currentTrackChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed,
                            // and never for live streams or items that are not downloadable.
                            if(isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.startDownload(audioItem.uri);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if(!isPlayingCurrentPlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    currentTrackChanged = true;
                                }
                            }
                        }
                        // The current track becomes STREAMING or PLAYING while the service plays
                        // and PAUSED while it is paused; other states leave the entry unchanged.
                        if(isPlayingCurrentPlaylist && isCurrentItem) {
                            if(activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING);
                                currentTrackChanged = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                currentTrackChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the file reconciliation runs; playback states
                    // are not touched.
                    for(int track = 0, count = activity.playlist.size(); track < count && !isCancelled(); ++track) {
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if(audioItem == null) continue;
                        String uri = audioItem.uri;

                        if(activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if(cacheItem.downloaded) {
                                boolean isCached = (isCacheAllowed && activity.hasCachedFile(cacheItem.fileName));
                                if(isCached) continue;
                                activity.cacheService.setItemFlag(uri, false);
                            }
                            else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                boolean isCached = (isCacheAllowed && activity.hasCachedFile(cacheItem.fileName));
                                if(isCached) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            currentTrackChanged = true;
                        }
                    }
                }
            }

            return currentTrackChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so this cast always succeeds.
            boolean trackChanged = (Boolean) result;
            if(!isCancelled() && trackChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
