/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Progress is kept as a PlaylistStatus, both in a field and in a private SharedPreferences file,
 * so other components can poll it through the static status helpers. LOAD opens a file with a
 * Playlist.Loader and checks its age. EXPAND rebuilds the static current playlist from
 * string-array resources with a PlaylistBuilder and may then save it. Outcomes go out as local
 * broadcasts and, for loads and expansions, to AudioService. CANCEL is caught in onStartCommand on
 * the main thread, before it is queued, so it can flag the loader or builder that is still
 * working.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists.
 */
public class Audio217087_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read and mark this loader on the main thread
	 * while the worker thread replaces it.
	 */
	private volatile Playlist.Loader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcaster;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by CANCEL and never reset in the shown code, so every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_PREFIX = "com.selbetro.campursari.mp3.terbaru.Audio217087.PlaylistManager.";
	
	/**
	 * Extras use a shorter prefix than actions, so callers must build extra keys from this
	 * constant, not from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.selbetro.campursari.mp3.terbaru.PlaylistManager.";
	
	/**
	 * Creates a new PlaylistManager instance.
	 */
	public Audio217087_PlaylistManager() {
		super("Audio217087_PlaylistManager");
	}
	
	/**
	 * Returns the prefix of the actions and broadcasts of this service.
	 * @return the action prefix
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
				Audio217087_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
		// only runs when the age limit is above zero.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the value persisted by writeStatus, so it works without a running service. valueOf
	 * throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after ACTION_PREFIX without its trailing dot, and this
		// name must match the one used in writeStatus.
		SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save already under way is not
		// interrupted by destruction.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Saves the specified playlist under the specified filename.
	 * @param playlist Playlist to save
	 * @param filename Filename to use for saving the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and never
		// touches the loader.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.Loader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.Loader();
		if(loader != null) {
			try {
				// The time is taken before opening, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open leaves the status at LOADING and returns null.
				// onHandleIntent then reports either a cancellation or a not-loaded broadcast.
				if(loader.isCancelled() || loader.hasFailed()) {
					// No action required.
				} else {
					long age = now - loader.timestamp;
					// With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
					// STALE and is not read. A timestamp in the future gives a negative age and is
					// also treated as stale.
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
		    if(editor != null) {
			    editor.putString(key, value.name());
			    // commit writes synchronously, so a getStatus call made right after this returns
			    // already sees the new value.
			    editor.commit();
		    }
		}
	}
	
	/**
	 * Broadcasts that the playlist was loaded and makes it the current playlist.
	 * @param filename Filename of the loaded playlist
	 * @param playlist The loaded playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if(playlist != null) {
			// Storing the playlist here makes it the input for later EXPAND and SAVE requests.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts that no playlist was loaded, together with the current status.
	 * @param filename Filename of the playlist
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell the reasons apart: STALE, NOT_FOUND, ERROR_LOADING, or
		// LOADING when the open was cancelled or failed.
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts a failed or cancelled operation.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts that a playlist was saved, i.e. <code>SAVED</code>.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts that a playlist was expanded, i.e. <code>EXPANDED</code>,
	 * and makes it the current playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(playlist != null) {
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// If the extra is missing, the age limit defaults to one day. createLoadIntent
				// always sets it to 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// && binds tighter than ||, so any one of the three flags is enough. A builder
					// left over from an earlier EXPAND in this instance also counts.
					if(cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot keeps the id and metadata fixed even if another thread replaces
				// currentPlaylist during the expansion.
				final Playlist current = currentPlaylist;
				if(current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				final String currentId = current.id;
				// A missing extra yields 0. Each of these ids must name an existing string-array
				// resource for getStringArray to return data.
				final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// An empty filename disables the save. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					Resources res = getResources();
					if(res != null) {
						// The new builder keeps the current id and name and copies the metadata
						// below. Its tracks come only from the four resource arrays.
						expander = new Playlist.PlaylistBuilder(current.id, current.name);
						if(expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.title = current.title;
							expander.description = current.description;
							expander.author = current.author;
							expander.version = current.version;
							playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The cancel flag is checked after building, so a cancel that arrives during
				// addTracks overrides a playlist that was already built.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
				} else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, as the receivers do.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// The save comes after the expanded broadcast, so receivers first see EXPANDED
					// and the status then moves on to SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				}
			} else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The target is the static current playlist, which is null until a load, an
				// expansion or setCurrentPlaylist has stored one.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
			} else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while the worker may still be busy with an earlier
			// intent, so marking the loader and builder here reaches work that is already in
			// progress.
			if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
