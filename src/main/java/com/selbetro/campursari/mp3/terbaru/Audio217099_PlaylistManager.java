package com.selbetro.campursari.mp3.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles loading and saving playlist files and expanding the basic list
 * of tracks in a playlist.
 */
public class Audio217099_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.selbetro.campursari.mp3.terbaru.Audio217099.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // one day

    private LocalBroadcastManager broadcastManager; // to send local broadcasts about results successfully or not.
    /**
     * The fields below are written from both the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent), hence volatile.
     */
    private volatile boolean cancelled; // whether we have been signalled to cancel the ongoing operation
    private volatile Playlist.Loader playlistFile; // to load saved playlist files
    private volatile Playlist.PlaylistBuilder playlistExpander; // to expand stored playlists
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // to signal the overall status of the object
    /**
     * The static field outlives each service instance. Broadcasts carry only the filename and
     * playlist id, and receivers fetch the playlist itself through getSharedPlaylist().
     */
    private static Playlist sharedPlaylist; // for synchronising different threads, no need to pass playlists via broadcasts

    public Audio217099_PlaylistManager() {
        super("Audio217099_PlaylistManager");
    }

    /**
     * Constructs the intent to initiate the loading of a new set of tracks.
     *
     * @param context the context in which this method has been called
     * @param filename the filename of the playlist file
     *
     * @return an intent that can be passed to this or another Context.startService() method
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio217099_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so the file is read however old
        // it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // must load new playlist
        return intent;
    }

    /**
     * Loads a previously saved playlist.
     *
     * That is, this does NOT expand the playlist, merely reads the file.
     *
     * @param filename the name (NOT path) of the saved file with suffix
     * @param maxAgeMillis the maximum number of milliseconds elapsed since the playlist was last saved
     *
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.Loader();
        if (playlistFile != null) {
            try {
                final long started = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if ( ! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
                    long age = started - playlistFile.timestamp;
                    // A max age of 0 or less accepts a file of any age. Otherwise the age must be
                    // non-negative and within the limit. For example, started = 90,000,000 and
                    // timestamp = 10,000,000 gives age 80,000,000, which is fresh under the one-day
                    // default of 86,400,000. A timestamp later than started gives a negative age and
                    // is marked STALE.
                    if ((maxAgeMillis <= 0L) || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation. A load cancelled after reading has therefore already been
                        // handed over.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING); // may happen even if file has been found
            }
        }
        return playlist;
    }

    /**
     * Reads the status value in the shared preferences file.
     *
     * @param context the context of the calling code, this will allow us to find this service's shared preference file
     *
     * @return the status, PlaylistStatus.UNKNOWN if there are no saved preferences or if our status value
     * has not yet been saved
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Assigns the given Playlist object to an internal static variable that can be read by other threads.
     *
     * @param playlist the playlist to share
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Does the writing to file, and sends appropriate broadcasts.
     *
     * @param playlist the playlist to save
     * @param filename the filename to give the file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, is rejected without touching the file.
        if ((playlist != null) && (filename != null) && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.Loader(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING); // may happen even if file has been found
                broadcastError(filename, null);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Status goes to shared preferences as well as the field, so the static
        // isLoading/isSaving/isExpanding checks can read it from other components without a
        // service instance.
        writeStatus(PREF_STATUS_KEY, newStatus);
    }

    /**
     * Broadcasts the location (file) and name of the playlist that was successfully saved.
     *
     * @param filename the name and suffix of the saved file, written to disk
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Writes a PlaylistStatus value to the shared preferences so that our clients can read it. */
    private void writeStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows each setStatus call.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message with a status report plus a filename of a file to load or some other playlist ID
     * depending on the context (can be null if this is not relevant).
     *
     * @param filename a filename (not a path) to a saved playlist file
     * @param plId the unique ID of a playlist stored in memory
     */
    private void broadcastError(final String filename, final String plId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the extra reports the reason for this
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (plId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the loaded playlist that is stored statically and available to other threads
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * This is a convenience function that checks whether the playlist expansion is being performed.
     *
     * This is static and can be used by other threads.
     *
     * @param context the context of the calling code, this will allow us to find this service's shared preference file
     *
     * @return whether playlist expansion is going on
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * This is a convenience function that checks whether a playlist is being loaded.
     *
     * This is static and can be used by other threads.
     *
     * @param context the context of the calling code, this will allow us to find this service's shared preference file
     *
     * @return whether playlist loading or expanding is going on
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * This is a convenience function that checks whether a playlist is being saved.
     *
     * This is static and can be used by other threads.
     *
     * @param context the context of the calling code, this will allow us to find this service's shared preference file
     *
     * @return whether playlist saving or expanding is going on
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading or expanding operations that are still in progress when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // attempt to cancel interruptible loading operations
        if (status != PlaylistStatus.SAVING) {
            // A loader is left alone while SAVING so a write in progress is not abandoned. Only a
            // loader that is open or reading is cancelled.
            if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles Intents, each of which will cause a different action to be performed in the background
     * on a new thread, with a number of variables (i.e. extra information) passed in the Intent.
     *
     * @param intent passed to this service via a call to Context.startService()
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoading() can briefly
                // report true for a request that then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the file must be no older than one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over the load result. A playlist that was read is
                // discarded and CANCELLED_LOADING is broadcast instead.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a loader that failed on
                // open. EXTRA_STATUS carries which one applied.
                if (p == null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i); // notify listeners that the operation failed
                    return;
                }

                if (p != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is assigned before the broadcast, so receivers that call
                    // getSharedPlaylist() see the new playlist.
                    sharedPlaylist = p;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING counts as both loading and saving for isLoading() and isSaving().
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever was last shared, by LOAD or setSharedPlaylist(). It is
                // copied locally so a later reassignment of the static field does not affect this
                // run.
                final Playlist playListToExpand = sharedPlaylist;
                if (playListToExpand != null) {
                    final String basicPlaylistId = playListToExpand.id;
                    // Resource ids default to 0. getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsRes = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveResult = ! "".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListToExpand.id);
                        return;
                    }
                    else if (playListToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playListToExpand.id, playListToExpand.name);
                            if (playlistExpander != null) {
                                final String[] urls = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descs = resources.getStringArray(descsRes);
                                final String[] types = resources.getStringArray(typesRes);
                                // The position and metadata of the basic playlist are carried
                                // over, so playback state survives expansion.
                                playlistExpander.trackIndex = playListToExpand.trackIndex;
                                playlistExpander.created = playListToExpand.created;
                                playlistExpander.trackPosition = playListToExpand.trackPosition;
                                playlistExpander.description = playListToExpand.description;
                                expanded = playlistExpander.addTracks(urls, titles, descs, types).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread while addTracks/build run.
                    // In that case any result is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) { // has been cancelled?
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basicPlaylistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded); // notify the Audio Service that the playlist has been expanded
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the basic one, so a later SAVE writes
                            // the expanded tracks.
                            sharedPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveResult) {
                            savePlaylist(expanded, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basicPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null shared playlist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancel action is taken in onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Use this method to check for cancellation requests globally.
     *
     * @param intent a new request, possibly to cancel the ongoing task
     * @param flags additional data about this start request
     * @param startId a reference to this particular request to start this service
     *
     * @return the value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, while onHandleIntent may still be busy on the worker
        // thread. A CANCEL intent only reaches onHandleIntent after the running job ends, so the
        // flags must be set here for the cancellation to take effect mid-job. The intent is still
        // passed to the superclass and queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class sets this back to false. Once cancelled, every later LOAD or
            // EXPAND handled by this instance reports a cancelled status.
            cancelled = true;
            if (playlistFile != null) { // in case we are loading or saving, signal that the current operation be cancelled
                playlistFile.state = Playlist.Loader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or builder that is
            // still open, reading or building.
            stopSelf(); // finish this service
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
