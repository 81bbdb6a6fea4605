/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The last playlist that was loaded or expanded is
 * kept in a static field, so a load must succeed before an expand or save has anything to act on.
 * Each step records a status in a field and in private shared preferences, where static helpers
 * outside the service can read it. Cancel requests are acted on in onStartCommand, on the main
 * thread, by flagging the running loader and builder.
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
 * PlaylistManager loads, expands and saves Playlists as asynchronous
 * operations in an IntentService.
 * Finished actions broadcast Intents that can be listened to by suitable
 * receivers (BroadCastReceivers or subclasses of Activity).
 *
 */
public class Audio217084_PlaylistManager extends IntentService {
	
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The only assignment sets it to true, on a cancel request, so every later load or expand
	 * handled by this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * It is static so that it outlives the service instance, which IntentService stops once its
	 * queue is empty, and is still there for a later ACTION_EXPAND or ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String ACTION_PREFIX = "com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String EXTRA_PREFIX = "com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.";
	
	public static final String
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String
	EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
	EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Broadcast actions sit under ACTION_PREFIX + "broadcast.", so they can never equal one of the
	 * request actions above.
	 */
	public static final String
	ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.",
	ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED",
	ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED",
	ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED",
	ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED",
	ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	
	/**
	 * Creates an IntentService to load a given Playlist.
	 * 
	 */
	public Audio217084_PlaylistManager() {
		super("Audio217084_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before the first request, and onCreate runs before any
		// onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// During a save the loader is left alone so the write can finish. Otherwise a running load
		// or save is marked cancelled, and a pending or running builder is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null  &&  (loader.isLoading()  ||  loader.isSaving())) {
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}	// else let saving run to completion
		if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio217084_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio217084_PlaylistManager.EXTRA_FILENAME);
				// The default is a day. A value of 0 or less turns off the age
				// check in loadPlaylist, as createLoadIntent does.
				long maxAge = 
					intent.getLongExtra(Audio217084_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
										DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name gives ERROR_LOADING without creating a loader.
				if (filename != null  &&  ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a cancel that
					// arrives mid-load throws the result away and overwrites a status such as
					// FRESH with CANCELLED_LOADING.
					if (cancelled  ||  (loader != null && loader.isCancelled())  ||
						(expander != null  &&  expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {		// loader will have indicated status earlier
							broadcastPlaylistLoad(playlist, filename);
						} else {
							/* notify client that load failed 
							 */
							Intent broadcastIntent = new Intent();
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when open reported failure without throwing.
							broadcastIntent.setAction(Audio217084_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio217084_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio217084_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio217084_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once, so the whole branch works on one snapshot even if
				// setLoadedPlaylist changes it meanwhile.
				Playlist loaded = loadedPlaylist;
				String playlistId = loaded != null ?  
									loaded.id : null;
				if (loaded != null) {
					int filesResId = 0,
						titlesResId = 0,
						descriptionsResId = 0,
						trackTypesResId = 0;
					// A missing id defaults to 0. All four must name string-array resources,
					// because getStringArray throws Resources.NotFoundException for an id it
					// cannot find.
					filesResId = intent.getIntExtra(
							   Audio217084_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(
							   Audio217084_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							   Audio217084_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							   Audio217084_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio217084_PlaylistManager.EXTRA_FILENAME); 
					// "".equals(null) is false, so a null file name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean savePlaylist = ! "".equals(filename)  &&  
										   intent.getBooleanExtra(
												   Audio217084_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
												   false);
					// A cancel received earlier stops expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else if (loaded != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(loaded.id, 
														loaded.name);
							if (expander != null) {
								String[] files_ = resources.getStringArray(filesResId),
										 titles_ = resources.getStringArray(titlesResId),
										 descriptions_ = resources.getStringArray(descriptionsResId),
										 trackTypes_ = resources.getStringArray(trackTypesResId);
								// The builder starts from the loaded playlist's id and name,
								// copies its library id, playlist file, stream file and
								// description, and adds tracks from the four arrays.
								Playlist.PlaylistBuilder playlistExpander = expander;
								playlistExpander.libraryId = loaded.libraryId;
								playlistExpander.playlistFile = loaded.playlistFile;
								playlistExpander.streamFile = loaded.streamFile;
								playlistExpander.description = loaded.description;
								playlist = 
									playlistExpander.addTracks(files_, titles_, descriptions_, trackTypes_)
									.build();
							}
						}
					}
					// A cancel sent from onStartCommand while the build ran marks the builder, and
					// the built playlist is then discarded.
					if ((expander != null  &&  expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before the broadcast. The broadcast also
						// makes it the new loadedPlaylist, so a later ACTION_SAVE writes the
						// expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist, null);
						if (savePlaylist) {
							// Saving runs after the EXPANDED broadcast, so the stored status moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio217084_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever was last loaded or expanded. If nothing was, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(Audio217084_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio217084_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancelling is done here because onHandleIntent would only see this intent after the
			// running request finished. super still queues the intent, and onHandleIntent ignores
			// it.
			if (Audio217084_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();		// stop service after cancelling loader
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty file name is reported as ERROR_SAVING and writes
		// nothing.
		if (playlist == null  ||  filename == null  ||  
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced with a loader that wraps this playlist, so onDestroy and cancel
		// act on this save.
		loader = new Playlist.Loader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * @param filename
	 * @param maxAge 
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (! loader.isCancelled()  &&  ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With the default maxAge of 86,400,000 ms, a file stamped 25 hours ago has an
					// age of 90,000,000 and is STALE, so it is not read. A future timestamp gives
					// a negative age and is stale too. A maxAge of 0 skips the check.
					if (maxAge > 0  &&  (age < 0  ||  age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file body is read only after the age check passes.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						/* If we loaded a Playlist successfully, pass it on to 
						 * AudioService.
						 */
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param status the status to set and store
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The key must match the one that readStatus looks up.
		String statusKey = "STATUS";
		storeStatus(statusKey, status);
	}

	/**
	 * @param playlist
	 * @param filename
	 */
	private void broadcastPlaylistLoad(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio217084_PlaylistManager.ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Broadcasting also records the playlist as loadedPlaylist, which the expand and save
			// actions later read.
			loadedPlaylist = playlist;
			intent.putExtra(Audio217084_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio217084_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * @param playlist
	 * @param filename
	 */
	private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio217084_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers pass only a non-null playlist, since its id is read without a check.
		loadedPlaylist = playlist;
		intent.putExtra(Audio217084_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio217084_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio217084_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @param filename
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio217084_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Each caller sets the status just before this call, so the extra names the failure that
		// caused the broadcast.
		intent.putExtra(Audio217084_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio217084_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio217084_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param loadedPlaylist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio217084_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * @param contextHolder
	 * @return
	 */
	static boolean isExpanding(ContextWrapper contextHolder) {
		// The status comes from shared preferences, so this works from any component, whether or
		// not the service is running.
		return readStatus(contextHolder) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param contextHolder
	 * @return true if either loading or expanding a Playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextHolder) {
		PlaylistStatus status = readStatus(contextHolder);
		return status == PlaylistStatus.LOADING  ||  
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param contextHolder
	 * @return true if either saving or expanding a Playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextHolder) {
		PlaylistStatus status = readStatus(contextHolder);
		return status == PlaylistStatus.SAVING  ||  
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextHolder
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper contextHolder) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same file name and mode as storeStatus. Status is shared through it with
		// callers outside the service.
		SharedPreferences pref = contextHolder.getSharedPreferences(
				"com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			// valueOf throws IllegalArgumentException for a name that is not a constant.
			// storeStatus writes only names of PlaylistStatus constants.
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS", 
																		PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @param statusKey
	 * @param status
	 */
	private void storeStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(
				"com.selbetro.campursari.mp3.terbaru.Audio217084.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * @param context
	 * @param filename
	 * @return Intent to load a Playlist asynchronously
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this service class explicitly, so only this service receives it.
		Intent intent = new Intent(Audio217084_PlaylistManager.ACTION_LOAD, 
								   null, context, Audio217084_PlaylistManager.class);
		intent.putExtra(Audio217084_PlaylistManager.EXTRA_FILENAME, filename);
		// A maxAge of 0 turns off the staleness check, so the file is read whatever its age.
		intent.putExtra(Audio217084_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
