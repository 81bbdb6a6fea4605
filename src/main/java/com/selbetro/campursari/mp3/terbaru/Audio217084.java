/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView through
 * TrackListAdapter, and drives playback by binding to AudioService and sending it play, pause,
 * stop, next and previous intents. State comes back through local broadcasts: AudioServiceReceiver
 * updates the seek bar, time labels, title and play/pause buttons, and PlaylistManagerReceiver
 * swaps in playlists that the separate playlist manager service has loaded or expanded. Shuffle
 * and repeat modes live in one shared preferences file and are copied into both this screen's
 * playlist and the service's playlist. Context menu entries set a track as a ringtone or other
 * sound after a write-settings and storage permission chain, share it, show its info in a dialog,
 * or drive AudioCacheService downloads. Binding and receiver registration happen in onStart and
 * are undone in onStop.
 */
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

public class Audio217084 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener
{
    //==============================================================================================
    // Static Fields
    //==============================================================================================
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is the only
     * method here that asks it anything.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    //==============================================================================================
    // Fields
    //==============================================================================================

    // Receivers
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager. onStart creates and registers a receiver only when its field is null, and
     * onStop unregisters it and sets the field back to null, so a second onStart never registers
     * the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Refresh action
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before onCreateOptionsMenu has found the refresh item, for
     * example while onCreate is still running. onCreateOptionsMenu then calls showRefreshAction
     * again once the item exists. The flag is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressActionPending;
    /**
     * Decides whether the refresh item stays in the options menu. It is set only for an expandable
     * playlist, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    // Playlist
    private Playlist playlist;
    /**
     * True when the track resources need expansion by the playlist manager. It controls whether
     * onRestart reloads or re-expands the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, refreshList or onServiceConnected start
     * track 0 and then clear the flag, so it acts at most once.
     */
    private boolean autoPlayPending;
    int themeColor = -1;

    // Context menu options
    private boolean ringtoneAllowed = true;
    /**
     * These flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry. All start true, and no method in this class
     * assigns them.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses between pinning the Share item to the action bar with a share icon and removing it
     * from the options menu. The per-track share entry is controlled separately by shareAllowed.
     */
    private boolean shareInActionBar = true;

    // State
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound. This
     * keeps onStart from binding again while a connection is still in flight, and it lets onStop
     * unbind a binding that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Holds the last toolbar swatch color other than -1, which is applied as the background of the
     * music controls.
     */
    private int swatchColor;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    // Saved request parameters (for permission/settings result)
    private int pendingRequestCode = -1;
    /**
     * -1 means nothing pending. Both fields are set together before a permission or settings
     * request and cleared together afterwards.
     */
    private int pendingTrackIndex = -1;

    // Broadcast
    private LocalBroadcastManager broadcastManager;

    // Track info
    private View trackInfoView;
    /**
     * Holds the uri of the last live stream whose Shoutcast info could not be reached or parsed,
     * and shouldFetchInfo compares each uri against it. Being volatile, a write from any thread is
     * visible to later reads on the main thread. It is saved across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched while progress dialog 3 shows. It is cleared when a
     * result arrives, when the dialog is cancelled and when the fetch fails. onSaveInstanceState
     * stores it so that onCreate knows a fetch was interrupted.
     */
    AudioItem pendingInfoItem;
    /**
     * Holds the running track info task so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * These fields fill track info dialog 2 in onPrepareDialog; a null or empty field hides its
     * whole section. The info listeners or fillShoutcastInfo fill them, and onSaveInstanceState
     * saves them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's ScrollView. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it after layout, and each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel listeners clear it. onPrepareDialog
     * fills the dialog only while it is set, and onCreate uses it to decide how fresh a saved
     * playlist may be.
     */
    boolean showingTrackInfo;

    // Player
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Colors
    private int accentColor = 0xdfffffff;
    /**
     * Both colors start as 0xdfffffff until applyThemeColors derives them. accentColor tints the
     * active controls and the active shuffle or repeat states, and toolbarColor tints the idle
     * indicators.
     */
    private int toolbarColor = 0xdfffffff;

    // Services
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the context menu cache actions send DOWNLOAD or
     * DELETE intents to AudioCacheService instead of calling the service directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AdHelper pendingService;
    /**
     * onStop cancels this task and drops the reference, so a sync never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Indicators
    private boolean blinkOn = false;
    /**
     * An Activity is constructed on the main thread, and a Handler created with no arguments binds
     * to the current thread's looper. Runnables that task listeners post here therefore touch
     * dialogs and views on the main thread.
     */
    private final Handler handler = new Handler();

    // Autoplay
    private int autoPlayTrack = -1;

    // Orientation
    private int displayRotation = -1;

    // Titles
    private String statusText;

    // Widgets
    private ImageButton playButton;
    /**
     * The view fields are looked up lazily: each setter finds its view on first use. onStop drops
     * trackTitleView and seekBar so that they are found again after a restart.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Assigned in onCreate. Receivers, click handlers and helpers call getAdapter on it directly,
     * so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    /**
     * Connection for the AudioService binding made in onStart or playTrackAt. When it connects, it
     * adopts or installs the playlist, replays any pending autoplay request, and refreshes the
     * controls and indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Casts the binder to ServiceBinder and reads the service from its serviceReference.
            // The null checks further down cover the case where this yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // create UI elements used to display player state and invoke functions
            updatePlayerUi();

            // resume flashing indicators for a paused track
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            // start playing if autoplay was requested
            if (playlist != null && audioService != null)
            {
                // The service may already own a playlist from an earlier screen or session. An
                // empty or missing service playlist is replaced with this screen's playlist; a
                // different non-empty one is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Service is using a playlist; if it's the same as the current playlist, use the service playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here on the activity works on the same Playlist object the service
                        // plays from, so index and state changes made by the service show directly
                        // in the list once the adapter has the object.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service has no playlist, so set it to the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent's AutoPlayTrack extra wins over the
                // generic autoPlayPending request. Both are consumed here so that refreshList does
                // not start them again. Example: with AutoPlayTrack 3, index 3 plays and
                // autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are refreshed from the effective modes, which the saved
            // preferences decide first.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * When it connects, this connection calls setCurrentCache with the shared cache file name and
     * mergeAndDeleteCache with the file name specific to this screen, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio217084_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingService = null;
        }
    };

    // Toggles the current time view to flash it while paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each run flips the label's visibility, so repeated runs from the controller make
                // the current time flash. blinkOn holds the state to apply on the next run, and
                // stopBlinking forces the label back to VISIBLE.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getCurrentPosition returns -1 when there is no position, and in that case
                    // the label shows 0:00 instead of a formatted -1.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Reposts itself one second later only while the service is playing, so
                        // pausing or stopping ends the loop at its next tick without an explicit
                        // removal.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio217084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Lowercases the type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
      * Helper to build the "listening to" text for the given item.
      */
    private String buildListeningText(AudioItem item)
    {
        // Starts empty, so a null item, or an item with neither title nor uri, formats
        // listening_to with an empty string.
        String listeningTo = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesis lists album, artist and year in that order, joined by ", " and
                // skipping empty ones. Example: title Song, no album, artist Band and year 1999
                // give "Song (Band, 1999)". With none of the three, the text stays "Song".
                listeningTo = title;

                if (hasAlbum || hasArtist || hasYear)
                {
                    listeningTo = title + " (";

                    if (hasAlbum)
                    {
                        listeningTo += album;

                        if (hasArtist)
                        {
                            listeningTo += ", " + artist;
                        }

                        if (hasYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        listeningTo += artist;

                        if (hasYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        listeningTo += year;
                    }

                    listeningTo += ")";
                }

                // Remote items get their uri appended after a space. Example: "Song (Band)"
                // becomes "Song (Band) " followed by the uri. Local items end at the title part.
                if (item.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }

                    listeningTo += item.uri;
                }
            }
            else
            {
                // Without a title, the uri alone is used; if the uri is empty too, the text stays
                // empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    listeningTo = item.uri;
                }
            }
        }

        // Wraps the built text in the listening_to format resource.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Uses stored preferences, if possible, or uses current playlist (if present), or uses default if not.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault()
    {
        // loadSavedRepeatMode returns null only when getPrefs returns null. Otherwise a missing
        // key yields OFF, so the playlist, service and OFF fallbacks below apply only without a
        // preferences file.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Uses stored preferences, if possible, or uses current playlist (if present), or uses default if not.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault()
    {
        // Same precedence as the repeat mode: the saved preference first, then this playlist, then
        // the service's mode, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // A missing REPEAT_MODE key defaults to OFF. Enum.valueOf throws IllegalArgumentException
        // for a stored string that names no constant, so only names written by setRepeatMode
        // belong under this key.
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // The same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL; setShuffleMode writes the
        // constant's name() under this key.
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Helper to get the shared preferences used for the playback modes.
     */
    private SharedPreferences getPrefs()
    {
        // setShuffleMode and setRepeatMode write the keys read from this file, so all of them must
        // use the same file name.
        return getSharedPreferences("com.selbetro.campursari.mp3.terbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Starts the refresh action's progress, or remembers to do so once the menu item exists.
     */
    private void showRefreshAction()
    {
        // Expanding the action view shows the progress. If onCreateOptionsMenu has not found the
        // item yet, the pending flag makes it call this method again once it has.
        boolean pending;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        progressActionPending = pending;
    }

    /**
     * Stops the refresh action's progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even when there is no menu item, so a later menu creation does not restart
        // progress after the expansion has ended.
        progressActionPending = false;
    }

    /**
     * Colors the music controls. accentColor goes to play, pause, prev, next and the title and
     * time texts, and toolbarColor goes to the shuffle and repeat indicators. A themeColor of -1
     * means the color is derived from the toolbar theme; any other value becomes the accent
     * directly.
     */
    private void applyThemeColors(int themeColor)
    {
        // Derive accent color
        if (themeColor == -1)
        {
            // With -1 and no toolbar_theme attribute, accentColor keeps its previous value,
            // initially 0xdfffffff.
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
                accentColor = themeColor;
            }
        }
        else
        {
            accentColor = themeColor;
        }

        // Derive toolbar color (equal to accent color when unthemed content)
        toolbarColor = accentColor;
        {
            // toolbarColor starts equal to the accent and is replaced by the toolbar theme's
            // secondary text color when a toolbar style exists, with accentColor passed as that
            // call's second argument.
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                toolbarColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
            }
        }

        // Apply derived colors to the music controls
        ImageView colorizedView = (ImageView) findViewById(R.id.play);
        // Each view is looked up afresh and may be absent from the layout, so every step is
        // null-checked. SRC_IN draws the filter color only where the icon has pixels, recoloring
        // the icon while keeping its shape.
        if (colorizedView != null)
        {
            colorizedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        colorizedView = (ImageView) findViewById(R.id.pause);
        if (colorizedView != null)
        {
            colorizedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView colorizedTextView = (TextView) findViewById(R.id.track_title);
        if (colorizedTextView != null)
        {
            colorizedTextView.setTextColor(accentColor);
        }

        colorizedTextView = (TextView) findViewById(R.id.time_current);
        if (colorizedTextView != null)
        {
            colorizedTextView.setTextColor(accentColor);
        }

        colorizedView = (ImageView) findViewById(R.id.prev);
        if (colorizedView != null)
        {
            colorizedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        colorizedView = (ImageView) findViewById(R.id.next);
        if (colorizedView != null)
        {
            colorizedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        colorizedView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (colorizedView != null)
        {
            colorizedView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        colorizedView = (ImageView) findViewById(R.id.indicator_repeat);
        if (colorizedView != null)
        {
            colorizedView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        colorizedTextView = (TextView) findViewById(R.id.time_total);
        if (colorizedTextView != null)
        {
            colorizedTextView.setTextColor(accentColor);
        }
    }

    /**
     * Returns true if the device can write settings (true for pre-API 23 devices).
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, so earlier devices report true and
        // skip the write-settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Refreshes the trackTitleView.
     *
     * @param title String to show in the trackTitleView
     */
    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing. This way the title survives into
        // onSaveInstanceState, and the comparisons against no_track elsewhere still see it.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Set the text of the currentTime view in the music control layout
     *
     * @param string String for the text view
     */
    private void setCurrentTimeText(String string)
    {
        // Looked up lazily because the music controls are inflated from a ViewStub in onCreate and
        // may be absent; with no view, the text is dropped.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(string);
        }
    }

    /**
     * Set the text of the totalTime view in the music control layout
     *
     * @param string String for the text view
     */
    private void setTotalTimeText(String string)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(string);
        }
    }

    /**
     * This must be called whenever anything changes that affects player UI elements that are dependent on both the service
     * state and who "owns" the player (current playlist).
     */
    private void updatePlayerUi()
    {
        // Re-fetched on every call because onStop clears seekBar. If the layout has no seek bar,
        // nothing in this method runs, including the play/pause and title resets.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar and times are live only while the service plays this screen's playlist.
            // Otherwise every control is reset to the idle no_track state.
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The seek bar's maximum is the track duration, so progress values from
                    // getCurrentPosition and from POSITION_CHANGED broadcasts are in the same
                    // unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is shown.
                    // Example: after an ERROR broadcast set the title to its message, statusText
                    // holds that message and is left alone, unless onStop had dropped
                    // trackTitleView.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        timeString = TimeFormat.format(duration);
                    }
                    else
                    {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        // we're playing, so get updates from the service
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and they seek only
                // while this playlist is the service's, but the time label follows the drag
                // whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so that the list reflects the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //==============================================================================================
    // Inner Classes
    //==============================================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while this screen's playlist is the
     * service's. The first check drops broadcasts about any other playlist, whatever their action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isCurrentPlaylistPlaying())
            {
                // ignore events from this service when the current playlist does not use it
                return;
            }

            if ("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState name: valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException when
                // the name is unknown.
                String playbackStateString = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.STATE");
                intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);

                // update UI
                switch (AudioService.PlaybackState.valueOf(playbackStateString))
                {
                    // A real title is replaced by an empty string, while a title already showing
                    // no_track is kept. The seek bar is looked up here because onStop may have
                    // cleared it.
                    case Stopped:
                        // service is not playing audio
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        // service is always "preparing" (connecting) before "playing" or "paused"
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing goes through updatePlayerUi so that the seek bar maximum, the times
                    // and the once-a-second progress loop are set up for the current track.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // service has an active audio track but is not playing it
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position extra uses the same unit as getCurrentPosition; a missing
                    // extra reads as 0.
                    int intentPosition = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intentPosition);
                    setCurrentTimeText(TimeFormat.format(intentPosition));
                }
            }
            else if ("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Get the string even if empty; gets set to "" for station breaks
                String nowPlaying = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text falls back to no_track. A non-empty text is blanked
                // when the service is stopped and a real title is showing, so a stopped service
                // does not bring up a new title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager service. A loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one. The service is switched to the new playlist only if it had no
                // playlist or was already on this screen's.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap, so the loaded playlist takes the saved
                // modes, or the old playlist's modes, rather than whatever modes it was stored
                // with.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // Reads the manager's static playlist slot, which savePlaylist and expandPlaylist
                // also write. A null result leaves the screen unchanged.
                Playlist loadedPlaylist = Audio217084_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist aligns the new playlist's current index and player state
                    // with the service before the list is redrawn and the icons are refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    // save the updated playlist
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerUi();

                    // update the playback indicators
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except that the result is not saved again and the
                // player UI is not rebuilt; the expand request already carries
                // SAVE_AFTER_EXPANDING.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio217084_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // remove the refresh action when expansion completes
                hideRefreshAction();
            }
            else if ("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, stopping the refresh progress that expandPlaylist started.
                String statusString = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // remove the refresh action when expansion fails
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
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads every value through this field, so it must point at the activity before
         * execute is called.
         */
        Audio217084 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on an AsyncTask worker thread and returns whether any cache entry changed;
            // onPostExecute uses that to decide whether to redraw the list.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean storageReady = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                // With a service, the current track also gets a live playback state in the cache.
                // Without one, only the downloaded flags are reconciled with the files.
                if (activity.audioService != null)
                {
                    // When this screen's playlist is not the service's, isCurrent is judged
                    // against AudioItem.empty(), and isServicePlaylist is false in every check
                    // below.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && ! isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An entry flagged as downloaded whose file is missing, or whose
                                // storage is not ready, loses the flag. A DOWNLOADED state without
                                // the flag gets the flag if the file exists, and is reset to NONE
                                // if it does not. Example: storageReady false turns a flagged
                                // entry's flag off and sets changed.
                                if (cacheItem.downloaded)
                                {
                                    if (! (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable track that is not a live stream.
                                // A PLAYING or STREAMING state left on anything but the service's
                                // current track becomes STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (! isServicePlaylist || ! isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the live service state. A current track that is neither playing
                            // nor paused keeps its state, and continue leaves changed untouched
                            // for it.
                            if (isServicePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (! activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled. continue skips entries that already agree with their files, so
                    // they do not set changed.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && ! isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws; otherwise only a run that changed some entry
            // refreshes the rows.
            if (! isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //==============================================================================================
    // Overridden Methods
    //==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same LocalBroadcastManager instance serves registration in onStart and
        // unregistration in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio217084_activity_title);

        // Inflate and establish handlers for the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a ViewStub. With the inflated id set to NO_ID, the inflated
        // root keeps its own id, and onToolbarSwatchReady later looks up music_controls as a
        // LinearLayout.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons. Every control sends its
        // clicks to onClick, which dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.prev);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.next);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // notifyDataSetChanged does not force a relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            // themeColor starts at -1 and is looked up only while still -1. The share
            // fallback label uses it.
            themeColor = AppUtils.getThemeColor(this);
        }

        // restore instance state (if available)
        boolean getTrackInfoOnResume;

        // Restores the track info dialog fields, the title and the refresh flags saved by
        // onSaveInstanceState. An interrupted info fetch, shown by a saved pendingInfoItem, counts
        // as showing info for the load decision below.
        if (savedInstanceState != null)
        {
            getTrackInfoOnResume = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfoOnResume;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                getTrackInfoOnResume = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            getTrackInfoOnResume = false;
        }

        // Auto-play request, if any
        Intent intent = getIntent();
        // AutoPlayTrack from the launching intent selects a track to start, and -1 means none. It
        // is consumed by refreshList or onServiceConnected, whichever first has both a playlist
        // and a service.
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, this screen decides how to get a playlist. When the
        // manager is busy, its broadcast delivers one, so only the refresh flags and the progress
        // are brought back.
        if (! Audio217084_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217084_track_types, R.array.Audio217084_track_files);
            if (playlistExpandable)
            {
                // expansion is considered long running, so show the progress indicator
                needRefreshAction = true;
                // Accepts a saved playlist up to a day old, or passes 0 when
                // track info is showing or pending.
                loadPlaylist(! showingTrackInfo && ! getTrackInfoOnResume ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four track
                // resource arrays, so the list fills without waiting for the manager. Its name and
                // id are the same ones expandPlaylist uses.
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);

                playlistExpander.name = "Audio217084/playlist_1";
                Playlist.PlaylistBuilder resourceExpander = playlistExpander.fromResources(this, R.array.Audio217084_track_files, R.array.Audio217084_track_titles, R.array.Audio217084_track_descriptions, R.array.Audio217084_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; after recreation they come from the saved
            // state read above.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio217084_track_types, R.array.Audio217084_track_files);
            }

            // While an expansion is still running, the progress comes back, or stays pending until
            // the menu exists.
            if (Audio217084_PlaylistManager.isExpanding(this))
            {
                // bring back the refresh action if necessary
                showRefreshAction();
            }
        }

        // Allow hardware volume controls to control this activity's audio output
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Theme management
        applyThemeColors(-1);
    }

    /**
    * Called to give components a chance to colorize the UI using the toolbar swatch.
    */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textSwatchColor)
    {
        // A value of -1 means no swatch, and the controls' background is then left untouched. The
        // text swatch is still passed on, and applyThemeColors treats -1 as a request to derive
        // the color from the theme.
        if (swatchColor != -1)
        {
            // Cache the swatch color
            this.swatchColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textSwatchColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove Share from the menu
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is needed, and a progress request
        // made before the menu existed is replayed now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActionPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu and checks the submenu entry that matches the
        // effective modes; any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // OFF, and any mode other than ONE_TRACK and ALL_TRACKS, leaves repeat_mode_off
                // checked.
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // consumed starts as true, and cases that set it to false pass the item on to the base
        // class. The repeat cases need a playlist, while the shuffle cases change the mode and
        // still pass the item to the base class.
        boolean consumed = true;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            // The list offset is saved first, so refreshList can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                {
                    // Save the list offset and expand the playlist
                    saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Stop is sent through startService with the service's own stop action; nothing
            // happens until the service is bound.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // With a prepared service, the text comes from its now-playing text plus a remote
            // item's uri. Otherwise it comes from this playlist's current item through
            // buildListeningText, and if both paths yield nothing, from the app name.
            case R.id.share:
                {
                    String listeningTo = "";

                    if ((audioService != null) && audioService.isPrepared())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0) && (! trackTitle.equals(getString(R.string.no_track))))
                        {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem serviceItem = audioService.getCurrentItem();
                        if ((serviceItem != null) && serviceItem.isRemote())
                        {
                            if (listeningTo.length() > 0)
                            {
                                listeningTo += " ";
                            }

                            listeningTo += serviceItem.uri;
                        }
                    }
                    else
                    {
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        {
                            listeningTo = buildListeningText(playlist.getCurrentItem());
                        }
                    }

                    if (listeningTo.length() == 0)
                    {
                        listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                    startActivity(shareIntent);
                }
                break;

            default:
                consumed = false;
                break;
        }

        if (! consumed)
        {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands this screen's playlist to the service and asks it to play the current index,
        // or 0 without a playlist. Nothing happens until the service is bound.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, prev and next go to the service. Otherwise
            // only the playlist's current index moves and the rows redraw, without starting
            // playback.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode and shows a toast
            // naming the new state.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
            // shows a toast naming the new mode.
            switch (getRepeatModeOrDefault())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // Negative indexes are ignored before any playback starts.
        if (trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry uses its group id as the action code and the track index as the item id, and
        // onContextItemSelected decodes both. Group 6 is track info, 1 is ringtone, 2
        // notification, 3 alarm and 4 share.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that isPhoneCapable reports as able to
            // make calls.
            if (ringtoneAllowed && isPhoneCapable())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id carries the track index set in onCreateTrackContextMenu. An id of -1 is
        // treated as no track and passed to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Track info stores the item and opens progress dialog 3; onPrepareDialog then
                // starts the fetch for it.
                case 6:
                    // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Without write-settings access, the settings screen opens first and the storage
                // step resumes in onActivityResult. With access, the storage permission step runs
                // at once.
                case 1:
                    // set as ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForRingtone(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    // set as notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForRingtone(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    // set as alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForRingtone(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Per-track sharing formats the chosen item with buildListeningText, falls back to
                // the app name, and shows a toast when there is no playlist or no item.
                case 4:
                    // share
                    if (shareAllowed)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String listeningTo = buildListeningText(audioItem);

                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // These groups follow the same scheme as the others: the group is the action and
                // the item id is the track index.
                case 11:
                    // download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                        {
                            // build autoplay event
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            // Builds a PLAY intent for AudioService that carries the track index,
                            // the playlist id, the manager's action prefix, an optional title and
                            // a PendingIntent that loads the saved playlist file.
                            Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio217084_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                            {
                                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio217084_PlaylistManager.createLoadIntent(this, "Audio217084_playlist.json");
                            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Each PendingIntent gets its own request code from IdGenerator, so it
                            // is not merged with an earlier PendingIntent whose intent differs
                            // only in its extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download with autoplay is
                                // requested directly. Otherwise the same request goes out as a
                                // DOWNLOAD intent that starts AudioCacheService.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // download only
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                        {
                            // Download only uses the same two paths, with AUTOPLAY false and no
                            // play intent.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // cancel download
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // play
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the track the service is currently playing from this
                // playlist; for any other row they do nothing.
                case 16:
                    // pause
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // stop
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track, the service seeks to 0 and the cache size is reset when
                // the cache service is bound. For any other track, only the cache size is reset,
                // and that needs the cache service.
                case 18:
                    // reset to start
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean updateCacheIcon = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            updateCacheIcon = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            updateCacheIcon = true;
                        }

                        if (updateCacheIcon)
                        {
                            // refresh the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting goes to the bound cache service, or as a DELETE intent that starts it.
                case 19:
                    // delete the cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Unknown groups and items with id -1 go to the base class. Every handled group
                // returns true, even when its guard did nothing.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 is the track info display and dialog 3 the progress shown while info loads.
        // Creation only builds them; onPrepareDialog fills dialog 2 and starts the fetch for
        // dialog 3 each time they are shown.
        switch (id)
        {
            case 2:
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the task and removes the dialog, so
                    // the next request creates a fresh one. With no task running, the dialog
                    // simply closes.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each optional section (artist, album, year, Shoutcast statistics, description) has a
            // heading, a line and a text view. All three are shown for a non-empty value and set
            // to GONE otherwise, so no empty heading remains.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so leaving here after scheduling
                        // the scroll skips nothing.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Each show of dialog 3 starts one fetch for pendingInfoItem. Live streams go to
            // ShoutcastInfoTask, assets to AssetInfoTask with an opened file descriptor, and all
            // other items to StreamInfoTask.
            final AudioItem infoItem = this.pendingInfoItem;
            if (infoItem != null)
            {
                if (infoItem.type.isLiveStream())
                {
                    // A uri equal to lastBadHtml skips the fetch and shows the dialog with
                    // LoadedItem.empty(), which fillShoutcastInfo turns into just the title and
                    // the description.
                    if (shouldFetchInfo(infoItem.uri))
                    {
                        this.pendingInfoItem = infoItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(LoadedItem metadata)
                            {
                                showShoutcastInfo(infoItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // The URL that failed is kept, so it is not fetched again.
                                if ((code == ShoutcastInfoTask.ERROR_UNPARSABLE) || (code == ShoutcastInfoTask.ERROR_UNREACHABLE))
                                {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.uri});
                        return;
                    }

                    showShoutcastInfo(infoItem, LoadedItem.empty());
                    return;
                }

                this.pendingInfoItem = infoItem;
                // The listener posts its dialog and field updates to handler, so they run on the
                // main thread whichever thread calls onTrackInfo.
                TrackInfoListener infoListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    String title = (info != null) ? info.title : null;
                                    // Missing info or an empty title falls back to the playlist
                                    // item's title. The description always comes from the item,
                                    // not from the fetched info.
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : infoItem.title;
                                    trackInfoAlbum = (info != null) ? info.album : "";
                                    trackInfoArtist = (info != null) ? info.artist : "";
                                    trackInfoYear = (info != null) ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (infoItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try
                    {
                        String url = infoItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset paths are relative to the playlist's folder when it has one.
                        // Example: folder music and uri a.mp3 open music/a.mp3, while a null or
                        // empty folder opens a.mp3.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor. The catch then clears the fetch state and removes the
                        // progress dialog.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException exception)
                    {
                        exception.printStackTrace();
                        infoTask = null;
                        this.pendingInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next turn of the main loop rather than inside onPrepareDialog.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // pendingInfoItem is written only when set, so getParcelable in onCreate reads null when
        // no fetch is pending.
        if (pendingInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live ScrollView only while the dialog shows.
        // Otherwise TrackInfoScrollY is not written, and the default of 0 in onCreate applies.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and a SAVED status loads the stored file if it is at most a day old.
        if (playlistExpandable)
        {
            // Refresh the ad
            AdHelper2.onActivityRestart();

            // Expand or load the playlist if necessary
            PlaylistStatus status = Audio217084_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start; onStop unbinds and clears both flags.
        if (! serviceBound && ! bindRequested)
        {
            bindRequested = true;

            // bind to the service
            Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, matching the
        // unregistration in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // This listens for messages from the playlist manager
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Resets or refreshes the controls from whatever service reference is present; a new
        // binding refreshes them again in onServiceConnected.
        updatePlayerUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list offset, the playlist's current index and its player state are written to this
        // activity's private preferences on every pause.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist if it's expandable and it's not being saved or expanded
        if (playlistExpandable && ! Audio217084_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel any outstanding sync
        if (cacheSyncTask != null)
        {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, and the
            // isCancelled checks in doInBackground end its loop early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view fields makes the setters look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch and drops the service reference before the base class tears
        // down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1, 2 and 3 are the same numbers as the ringtone, notification and
            // alarm context-menu groups.
            case 1:
            {
                // An empty or denied result does nothing. In every case the pending values are
                // cleared after the switch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending request parameters
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the write settings screen
        if (requestCode == 50)
        {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If access was granted, the storage step resumes with
            // the saved code and track; otherwise the pending values are dropped.
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermissionForRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    //==============================================================================================
    // Private Methods
    //==============================================================================================

    /**
     * Asks for storage permission if needed, then sets the track as ringtone, notification or alarm sound.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int trackIndex)
    {
        // The values are saved first because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog asks first. OK requests the permission
            // with pendingRequestCode, while Cancel or dismissing the dialog clears the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Audio217084.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        }
                        else
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With the permission already granted, the sound is set at once and the pending values are
        // cleared. Codes other than 1, 2 and 3 only clear them.
        switch (requestCode)
        {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why the write settings permission is needed and opens its settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // Opens the write-settings screen for this package; its result returns to
                    // onActivityResult under request code 50.
                    intent.setData(Uri.parse("package:com.selbetro.campursari.mp3.terbaru"));
                    startActivityForResult(intent, 50);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, and callers tell them apart by comparing which
        // with BUTTON_POSITIVE.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the track at the given index as ringtone, notification or alarm sound.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type)
    {
        // The checks run in order: mounted storage, a playlist, a valid index with an item, not a
        // live stream, and call support for ringtones. Each failure shows its own toast, and only
        // a track that passes all of them starts SetRingtoneService.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type. Its outcome arrives as the RINGTONE_SET or ERROR broadcast that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type)
    {
        int id;

        // Maps a RingtoneManager type to its display name. Any type other than ringtone,
        // notification or alarm throws IllegalArgumentException with a message such as "Invalid
        // type: 99".
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    id = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    id = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else
        {
            id = R.string.alarm_sound;
        }

        return getString(id);
    }

    /**
     * Fills the track info fields from the given Shoutcast metadata.
     */
    private void fillShoutcastInfo(AudioItem item, LoadedItem metadata)
    {
        String info;

        // Compared with != against LoadedItem.empty(), that is, by reference, not by
        // content.
        if ((metadata != null) && (metadata != LoadedItem.empty()))
        {
            // With real metadata, the title gets the stream's song title after two line
            // separators. The Shoutcast text lists online status, current and unique listeners,
            // peak, maximum and bitrate, one per line. Example: title Radio and song Tune give
            // Radio, two separators, then Tune; an empty song title leaves just Radio.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);
            info = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            info = "";
        }

        trackInfoShoutcast = info;
        // Artist, album and year are cleared so values from an earlier track do not show in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a live stream.
     */
    private void showShoutcastInfo(final AudioItem item, final LoadedItem metadata)
    {
        // Clears the fetch state at once, then posts the dialog change so that removing dialog 3
        // and showing dialog 2 happen on the main thread.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillShoutcastInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchInfo(item.uri);
                }
            });
        }
    }

    private boolean shouldFetchInfo(String url)
    {
        // A null uri never fetches, and a null lastBadHtml lets every non-null uri fetch.
        return (url != null) && ! url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path)
    {
        // The cache service maps the stored file name to a full path, and an empty name or an
        // unbound service counts as unavailable. The check touches the file system and is called
        // from CacheSyncTask's background work.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands the given playlist to the service, keeping the current track in sync with what the service plays.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // matches compares with the activity's playlist field, which both receivers have
                // already set to newPlaylist. When the two differ and the service plays another
                // playlist entirely, the method returns without touching the service.
                if (! servicePlaylist.matches(playlist))
                {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept when it points at the same track in the new
                    // list. Otherwise the service's current item is searched, first as an item and
                    // then by uri, and -1 means it was not found. Example: a track inserted before
                    // the playing one moves it from index 2 to 3, and indexOf finds 3.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((newTrackIndex == -1) || ! AudioItem.areSameTrack(newPlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        // try to find the service's current item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            newTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (newTrackIndex == -1)
                            {
                                newTrackIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else
                        {
                            newTrackIndex = -1;
                        }
                    }

                    // An index that was not found leaves the new playlist's current index as it
                    // was built.
                    if (newPlaylist.isValidIndex(newTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Copies the service's playback state into the playlist; saveListPosition later
                // stores this state by name.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the two playlists agree, and it makes
            // the new playlist the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Saves the list offset using a preference.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example for an empty list, and 0 is stored in that case.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the pause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the list offset using a preference.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing key scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the current playlist to local storage using the PlaylistManager service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.action.SAVE", null, this, Audio217084_PlaylistManager.class);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217084_playlist.json");
        // The playlist travels through the manager's static slot, which is set before the SAVE
        // intent is sent; only the file name goes in the intent.
        Audio217084_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts playback of the selected track as the current item of the
     * current playlist.
     *
     * @param trackIndex
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            // Update the current item (used by the list and UI)
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The track is looked up through the adapter, so nothing plays before refreshList has
        // installed one, or when the adapter returns no item for the index.
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if ((track != null) && (audioService != null))
        {
            // Make the current playlist the service's playlist
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // trackTitleView is dropped so the next title update finds the view again.
            trackTitleView = null;

            // Bind to the service if necessary
            if (! serviceBound)
            {
                // Binding with the play intent itself; onServiceConnected then refreshes the UI
                // once the connection arrives.
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217084_PlaylistManager.class);

        // A playlist carrying only the name, modes and id set here goes into the manager's static
        // slot. The EXPAND intent carries the track resource ids, and SAVE_AFTER_EXPANDING asks
        // for the result to be written to the same JSON file that loadPlaylist reads.
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);

        playlistExpander.name = "Audio217084/playlist_1";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModeOrDefault();
        playlistExpander.repeatMode = getRepeatModeOrDefault();
        playlistExpander.id = this.getClass().getName();

        Audio217084_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217084_track_files);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217084_track_titles);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217084_track_descriptions);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217084_track_types);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217084_playlist.json");
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshAction();
    }

    /**
     * Loads playlist from playlist file.
     */
    private void loadPlaylist(long maxAgeMilliSeconds)
    {
        // A PLAYLIST_LOADED broadcast swaps in the result, while PLAYLIST_NOT_LOADED makes the
        // receiver start an expansion instead. maxAgeMilliSeconds limits how old the saved file
        // may be.
        Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.action.LOAD", null, this, Audio217084_PlaylistManager.class);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", "Audio217084_playlist.json");
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);

        startService(intent);
    }

    /**
     * Shows the playlist in the list and starts a pending autoplay if necessary.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as both selection and menu listener.
        // Later calls only hand the adapter the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217084);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // An explicit track plays only if the service is stopped, or paused on another
            // playlist. The request is cleared either way.
            if (autoPlayTrack >= 0)
            {
                // Example: the service is paused on another screen's playlist and AutoPlayTrack is
                // 2, so track 2 starts. If the service is playing anything, nothing starts and the
                // request is still dropped.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track, track 0 plays under the same service conditions, but
                // only when autoPlayPending was set.
                if (! autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void updateIndicators()
    {
        // Called after a playlist swap or a new binding so that both icons match the effective
        // modes.
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Refreshes the shuffle indicator icon based on the specified mode.
     *
     * @param mode One of Playlist.ShuffleMode SEQUENTIAL, SHUFFLE
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int color;

            // SHUFFLE keeps the drawable that is already set and only recolors it with the accent.
            // SEQUENTIAL resets the drawable and uses the toolbar color.
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode to the specified value in the current playlist and the service if necessary, refreshes
     * the indicator, updates preferences, and displays an optional toast message.
     *
     * @param shuffleMode
     * @param toastMessage
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            // Switching to SHUFFLE reshuffles this playlist at once, while switching back only
            // changes the mode.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when it is not already in this
                // playlist's order, so a service playlist with the same order keeps it.
                if ((playlist == null) || (! servicePlaylist.hasSameOrder(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The rows show the new order at once.
        if (recyclerView.getAdapter() != null)
        {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        updateShuffleIndicator(shuffleMode);

        // save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE in the file that loadSavedShuffleMode reads, so the
                // choice outlasts restarts and wins over the playlist's own mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Refreshes the repeat indicator icon based on the specified mode.
     *
     * @param mode One of Playlist.RepeatMode OFF, ONE_TRACK, ALL_TRACKS
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int color;

            // ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon. OFF is
            // tinted with toolbarColor, and the active modes with accentColor.
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode to the specified value in the current playlist and the service if necessary, refreshes
     * the indicator, updates preferences, and displays an optional toast message.
     *
     * @param repeatMode
     * @param toastMessage
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service receives the mode through its own setRepeatMode, while this screen's
        // playlist gets it by field assignment.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a Toast with the specified message.
     * @param message
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so quick mode changes update a single toast instead of queuing
            // several.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows the pause button while the current playlist is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean listening;

        // Playing alone is not enough. The pause button shows only when the service plays this
        // screen's playlist, so playback from another screen leaves play visible.
        listening = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (listening)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (listening)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the current playlist is the one the service plays.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // True only when the service and a playlist both exist and isSamePlaylist matches.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
    * Returns true if the handset supports mobile calls.
    */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as able to make calls; only PHONE_TYPE_NONE reports
        // false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts, so a read-only mount reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
