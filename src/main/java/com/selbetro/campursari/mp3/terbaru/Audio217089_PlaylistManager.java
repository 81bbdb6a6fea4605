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
 * Implementasi IntentService yang memuat, memperluas, dan menyimpan [Playlist] di latar
 * belakang. Hasilnya dikirim kembali menggunakan pesan broadcast lokal.
 */
public class Audio217089_PlaylistManager extends IntentService {
	/**
	 * Tindakan intent untuk memicu pemuatan Playlist.
	 */
	protected static final String ACTION_LOAD =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.action.LOAD";

	/**
	 * Tindakan intent untuk memicu penyimpanan Playlist.
	 */
	protected static final String ACTION_SAVE =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.action.SAVE";

	/**
	 * Tindakan intent untuk membatalkan pemuatan, ekspansi atau penyimpanan Playlist.
	 * Ditangani di onStartCommand().
	 */
	protected static final String ACTION_CANCEL =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.action.CANCEL";

	/**
	 * Tindakan intent untuk memicu ekspansi Playlist.
	 */
	protected static final String ACTION_EXPAND =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.action.EXPAND";

	/**
	 * Tindakan broadcast setelah Playlist berhasil dimuat.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Tindakan broadcast jika Playlist tidak dimuat.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Tindakan broadcast setelah Playlist berhasil diperluas.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Tindakan broadcast setelah Playlist berhasil disimpan.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Tindakan broadcast untuk kesalahan atau pembatalan.
	 */
	private static final String BROADCAST_ERROR =
			"com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.broadcast.ERROR";

	/**
	 * Usia maksimum bawaan file data Playlist: satu hari dalam milidetik.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;

	/**
	 * Nama preferensi bersama yang digunakan untuk menyimpan variabel layanan.
	 */
	private static final String PREF_NAME = "com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager";
	/**
	 * Preferensi bersama kunci string untuk menyimpan Status Playlist.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Bundle kunci ekstra untuk menentukan ID Playlist.
	 */
	protected static final String EXTRA_PLAYLIST_ID =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Bundle kunci ekstra untuk menentukan file yang berisi data Playlist untuk dimuat, atau
	 * untuk menyimpan data Playlist ke.
	 */
	protected static final String EXTRA_FILENAME =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME";
	/**
	 * Bundle kunci ekstra untuk nama status Playlist.
	 */
	protected static final String EXTRA_STATUS =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS";

	/**
	 * Bundle kunci ekstra untuk menentukan usia file data Playlist maksimum dalam milidetik
	 * untuk loader memuat. File apa pun lebih lama dari ini dianggap basi dan tidak akan
	 * dimuat.
	 */
	protected static final String EXTRA_MAX_AGE =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Bundle kunci ekstra untuk menentukan ID sumber daya array string yang berisi
	 * file trek.
	 */
	protected static final String EXTRA_FILES_RES_ID =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Bundle kunci ekstra untuk menentukan ID sumber daya array string yang berisi
	 * judul trek.
	 */
	protected static final String EXTRA_TITLES_RES_ID =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Bundle kunci ekstra untuk menentukan ID sumber daya array string yang berisi
	 * deskripsi trek.
	 */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Bundle kunci ekstra untuk menentukan ID sumber daya array string yang berisi
	 * nama tipe track.
	 */
	protected static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Bundle kunci ekstra untuk menentukan apakah playlist harus disimpan setelah ekspansi
	 * selesai.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status pembuatan Playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Playlist terakhir yang dimuat atau diperluas dengan sukses.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Loader yang memuat dan menyimpan data Playlist.
	 */
	private volatile Playlist.Loader loader;
	/**
	 * Bangun ekspander.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Broadcaster pesan aplikasi lokal.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Set on the main thread by onStartCommand while onHandleIntent reads it on the worker thread,
	 * so it is volatile. Nothing here clears it, so once set, every later request this instance
	 * handles reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Buat buruh baru.
	 */
	public Audio217089_PlaylistManager() {
		super(Audio217089_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Buat Intent untuk memuat playlist dari file.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio217089_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Usia 0 berarti usia file tidak diperiksa
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate because it needs a Context. Every broadcast depends on it.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// Hentikan setiap loader atau expander yang sedang berjalan sebelum menuai
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.Loader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can deliver a null intent when it restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, not in onHandleIntent, because requests there run one at a
			// time. A queued cancel would only be seen after the running load or expansion had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// With no id, this stops the service once the current request returns. onDestroy
				// then cancels whatever is still running.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always sends 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_IN_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);
					//Pemuatan dapat dibatalkan saat onHandleIntent mengambil data Playlist
					if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Static, so it outlives this service instance. Later SAVE and EXPAND
							// requests read it.
							loadedPlaylist=newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcast.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader was already done.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static loaded playlist, not one from the intent. If nothing is loaded,
				// this reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Ekstrak parameter ekspansi dari maksud
				final String playlistId = loadedPlaylist.id;
				// All four IDs must be supplied. 0 is never a valid resource ID, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename. A null filename passes
				// here, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Kembangkan Playlist
				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					expandedPlaylist = null;
					return;
				} else {
					if (loadedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								final String[] fileUrls = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expander;
								builder.title = loadedPlaylist.title;
								builder.thumbnail = loadedPlaylist.thumbnail;
								builder.artwork = loadedPlaylist.artwork;
								// This assigns the same tracks reference the loaded playlist
								// holds.
								builder.tracks = loadedPlaylist.tracks;
								expandedPlaylist = builder.addTracks(fileUrls, titles, descriptions, trackTypes)
									.build();
							} else
								expandedPlaylist = null;
						} else
							expandedPlaylist = null;
					} else
						expandedPlaylist = null;
				}
				// Cancellation during expansion takes precedence over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Beritahu AudioService bahwa playlist telah diperluas
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						//Publikasikan playlist diperluas sebagai masukan baru
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the static playlist, so later saves and expansions use the
						// expanded version.
						Audio217089_PlaylistManager.loadedPlaylist=expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Request pembatalan ditangani oleh onStartCommand ()
			}
		}
	}

	/**
	 * Memuat daftar putar dari file. Kembalikan data itu, atau null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				long originalTime = System.currentTimeMillis();
				loader.open(this, filename); //Tentukan usia file dengan membandingkan stempel waktu lama dengan baru
				// A loader that reports cancelled or failed returns null here. The status stays
				// LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Tinggalkan status saat ini
				} else { // Pemeriksaan kesegaran
					// Age is measured from the time before loading to the file's timestamp. With
					// maxAge 86400000, a timestamp 100000000 ms earlier gives age 100000000, which
					// is STALE. A timestamp in the future (negative age) is also stale. A maxAge
					// of 0 or less skips the check.
					long age = originalTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					final Playlist loadedPlaylist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Daftarkan daftar putar yang dimuat ke layanan pemutaran
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so it must be caught first to get
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Mengekspos daftar putar yang dimuat ke luar.
	 */
	static Playlist getLoadedPlaylist() {
		// Tidak ada salinan defensif
		return loadedPlaylist;
	}

	/**
	 * Membaca status terakhir dari preferensi bersama. Ini sinkron.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The static queries read the persisted status, not the volatile field, so callers without
		// the service instance see the last state.
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			// writeStatus only stores names.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Apakah layanan daftar putar saat ini sedang memperluas playlist?
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Apakah layanan daftar putar saat ini memuat atau memperluas playlist?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Apakah layanan daftar putar saat ini menyimpan atau memperluas playlist?
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		// Action and broadcast names start with this prefix. The extra keys do not, since they
		// lack the Audio217089 segment.
		return "com.selbetro.campursari.mp3.terbaru.Audio217089.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio217089_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Simpan Playlist ke file lokal.
	 **/
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a cancel arriving during the save targets this
			// loader.
			loader = new Playlist.Loader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set dan persist playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Mempublikasikan daftar putar yang disimpan sebagai masukan baru.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Tulis [status] sebagai string di bawah kunci [pref].
	 */
	// Ini sinkron (commit)
	private void writeStatus(String pref, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value. Blocking is acceptable here because it runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Publikasikan error memuat / menyimpan daftar putar sebagai intent baru.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell errors from cancellations by this status name.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcast.sendBroadcast(intent);
	}

}
