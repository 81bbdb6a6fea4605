/*
 * Presents one playlist as a scrollable track list with a control bar, and drives playback by
 * sending start intents to a bound AudioService. Playback state comes back as local broadcasts,
 * and AudioServiceReceiver turns them into seek bar, time, title and play/pause button updates.
 * The playlist is built from resource arrays in onCreate, or it is loaded, expanded and saved by
 * the Audio217085_PlaylistManager service; that service's broadcasts swap in the new list and sync
 * it with the playback service. A per-row context menu opens track-info dialogs filled by
 * background metadata tasks, and it also sets a track as ringtone, notification or alarm sound
 * after the write-settings and storage permission steps, shares the track, and manages cache
 * downloads. Shuffle and repeat choices are stored in SharedPreferences, while onStart binds the
 * service and registers receivers and onStop saves the playlist, unbinds and unregisters.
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

import com.selbetro.campursari.mp3.terbaru.CacheItem.CacheState;
import com.selbetro.campursari.mp3.terbaru.Playlist.ShuffleMode;
import com.selbetro.campursari.mp3.terbaru.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control bar itself and receives row taps and context-menu requests from
 * TrackListAdapter through the two listener interfaces.
 */
public class Audio217085 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
	 * passing the "material" tag.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	/**
	 * Stays -1 until onCreate fills it from AppUtils.getThemeColor; it is later passed to
	 * AppUtils.getAppName for the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Runs one background pass that reconciles each playlist item's cache record with the files on
	 * disk and with the playback service's state, then redraws the rows if any record changed.
	 * doInBackground dereferences the activity field without a null check, so that field must be
	 * set before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio217085 activity;

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Becomes true as soon as any setItemFlag or setItemStatus call is made; onPostExecute
			// uses it to decide whether the rows need a redraw.
			boolean itemChanged = false;

			// Without a playlist or a connected cache service the pass does nothing and reports no
			// change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both policies are read once per pass, so a policy change made during a long pass
				// only takes effect on the next pass.
				boolean diskCacheAllowed = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();
				boolean playlistPlaying;
				AudioItem playingItem;

				// With a bound playback service the loop also syncs the playing item's status; the
				// else branch below repeats only the disk checks.
				if (activity.audioService != null) {
					playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing some other playlist, each item is compared with
					// the empty item, so no row of this list is matched to a track from another
					// list.
					playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					// isCancelled is checked on each iteration, so cancelling the task in onStop
					// ends the loop at the next item.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String id = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingItem);

							if (activity.audioCacheService.hasItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);

								// A record marked as downloaded whose file is missing, or whose
								// disk cache is turned off, loses its downloaded flag. For
								// example, a file deleted outside the app is detected here and the
								// row stops claiming a local copy.
								if (cacheItem.downloaded) {
									boolean fileIsOnDisk = diskCacheAllowed
											&& activity.isCachedFileOnDisk(cacheItem.fileName);

									if (!fileIsOnDisk) {
										activity.audioCacheService.setItemFlag(id, false);
										itemChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileIsOnDisk = diskCacheAllowed
											&& activity.isCachedFileOnDisk(cacheItem.fileName);

									if (fileIsOnDisk) {
										activity.audioCacheService.setItemFlag(id, true);
									} else {
										activity.audioCacheService.setItemStatus(id, CacheState.NONE);
									}

									itemChanged = true;
								}

								CacheState state = cacheItem.state;

								// Queued downloads are restarted only while downloads are allowed
								// and only for downloadable items that are not live streams.
								if (downloadAllowed && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& !(playlistPlaying && isPlayingItem)) {
									activity.audioCacheService.setItemStatus(id, CacheState.STOPPED);
									itemChanged = true;
								}
							}

							// The item the service is on gets STREAMING or PLAYING while it plays
							// and PAUSED while it is paused. In any other service state its status
							// is left as it is.
							if (playlistPlaying && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									CacheState newState = activity.audioService.isStreaming()
											? CacheState.STREAMING : CacheState.PLAYING;
									activity.audioCacheService.setItemStatus(id, newState);
									itemChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(id, CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					// Without a playback service there is no playing item to compare against, so
					// only the disk and flag reconciliation runs.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String id = item.uri;

							if (activity.audioCacheService.hasItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);

								if (cacheItem.downloaded) {
									boolean fileIsOnDisk = diskCacheAllowed
											&& activity.isCachedFileOnDisk(cacheItem.fileName);

									if (!fileIsOnDisk) {
										activity.audioCacheService.setItemFlag(id, false);
										itemChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileIsOnDisk = diskCacheAllowed
											&& activity.isCachedFileOnDisk(cacheItem.fileName);

									if (fileIsOnDisk) {
										activity.audioCacheService.setItemFlag(id, true);
									} else {
										activity.audioCacheService.setItemStatus(id, CacheState.NONE);
									}

									itemChanged = true;
								}
							}
						}
					}
				}
			}

			return itemChanged;
		}

		@Override
		protected void onPostExecute(Boolean itemChanged) {
			// The redraw is skipped when the task was cancelled, when nothing changed or when the
			// list view is gone.
			if (!isCancelled() && itemChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Cancelled and cleared in onStop, so a pass never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * The value -1 means no pending sound request. The request code and row index are held across
	 * the permission prompt and the system settings round trip, and every exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * This is the track info dialog's scroll offset, saved in the bundle and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the track info dialog in onPrepareDialog and survive recreation through
	 * onSaveInstanceState. An empty value hides that section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * This is the item whose info is being fetched. A non-null value makes onPrepareDialog start a
	 * metadata task, and it is parcelled on save so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * This holds the running metadata task, so that cancelling the progress dialog or destroying
	 * the activity can stop it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * It is compared with a live stream's uri in isNewBadHtml. When they are equal, the stream
	 * query is skipped and the info dialog is shown without stream details.
	 */
	volatile String lastBadHtml;
	/**
	 * It is true when the playlist comes through the playlist manager rather than straight from
	 * resources. It decides whether onStop saves and onRestart reloads or expands.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit autoplay track is given, the first track is played once the service
	 * and the list are both ready.
	 */
	private boolean pendingAutoPlay;
	/**
	 * It is set when a configuration-change instance is being retained and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * It is true when the refresh spinner should run but the menu item did not exist yet;
	 * onCreateOptionsMenu starts the spinner then.
	 */
	private boolean refreshSpinning;
	/**
	 * It decides whether the refresh menu action is kept. It is only needed for playlists that can
	 * be expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * It is true while the track info dialog is meant to be open. It is saved across recreation
	 * and cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * It is refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These five flags gate which entries the track context menu and the options menu offer.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * It is cleared when the cache service disconnects.
	 */
	private AdHelper pendingCacheRecord;
	/**
	 * This is the blink phase of the current-time label, flipped on every blink tick.
	 */
	private boolean textVisible = false;
	private int toolbarColor;
	/**
	 * It is created on the thread that constructs the activity and is used to post dialog work
	 * back onto that thread from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * It is set by cacheConnection once the cache service connects; until then, cache actions fall
	 * back to start intents.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Clears the fetch state right away, then posts the dialog work to the handler so the views
	 * are touched on the handler's thread. The posted block fills the trackInfo fields before
	 * showDialog, because onPrepareDialog reads those fields to lay out the dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadedItem loadedItem) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;

					// LoadedItem.empty() is compared by reference here, so only the shared empty
					// instance means that no stream data came back.
					if (loadedItem != null && loadedItem != LoadedItem.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// If the stream reports a song, it goes under the track title after a
						// blank line. For example, title "Radio X" and song "Tune" give "Radio X",
						// an empty line, then "Tune".
						trackInfoTitle = loadedItem.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + loadedItem.getSongTitle()
								: item.title;

						// A nonzero streamStatus is reported as online.
						int resId = loadedItem.streamStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline;

						// Builds the stream section as five lines: status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						StringBuilder sb = new StringBuilder();
						sb.append(getString(resId));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners,
								loadedItem.currentListeners, loadedItem.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners,
								loadedItem.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners,
								loadedItem.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, loadedItem.bitrate));
						shoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for info shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info always opens at the top, not at the previous dialog's scroll
					// position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The request code doubles as the sound type, and both it and the row index are stored first
	 * so the asynchronous permission callbacks can resume. With storage permission already
	 * granted, the sound is applied at once; otherwise the user is prompted, directly or after a
	 * rationale dialog.
	 */
	private void applySoundWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission
				.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When no rationale is needed the system prompt is shown directly; its answer arrives
			// in onRequestPermissionsResult under the same request code.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
					.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			} else {
				String prompt = getString(R.string.file_save_permission_request);

				showConfirmDialog(prompt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored field is used rather than the argument, so
										// the code in effect when the user taps OK is the one
										// requested.
										ActivityCompat.requestPermissions(Audio217085.this,
												new String[]{Manifest.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									// Declining, or any other button, drops the pending request so
									// a later callback cannot replay it.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
		} else {
			// Maps each request code to its RingtoneManager type; an unknown code applies nothing,
			// but the pending state is still cleared below.
			switch (requestCode) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog dlg = builder.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();

		dlg.show();
	}

	/**
	 * Stores the pending request, then asks the user to open the system screen that grants this
	 * app permission to modify system settings. The answer comes back through onActivityResult
	 * under REQUEST_WRITE_SETTINGS, which checks again and continues with the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);

								// The package uri opens the settings screen on this app's own
								// entry rather than on a list of apps.
								Uri uri = Uri.parse("package:com.selbetro.campursari.mp3.terbaru");
								intent.setData(uri);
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
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * From API 23 (M) writing system settings needs the special grant that
	 * Settings.System.canWrite reports; older versions need no grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Reports telephony unless the device's phone type is NONE. If no TelephonyManager is
	 * available, the method still answers true.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;

		// Get the phone type
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns false for a missing cache service or a null or empty name; otherwise it checks
	 * whether the path that the cache service builds for the name exists.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid with an item, item not a
	 * live stream, and telephony present for ringtones. The first failure shows a toast; if all
	 * checks pass, SetRingtoneService is started with the item, the playlist folder and the sound
	 * type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				// An out-of-range index leaves item null, which leads to the could-not-get-item
				// toast below.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio217085.this,
								getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio217085.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio217085.this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.selbetro.campursari.mp3.terbaru.SetRingtoneService"
										+ ".AUDIO_ITEM", item);
						intent.putExtra(
								"com.selbetro.campursari.mp3.terbaru.SetRingtoneService"
										+ ".AUDIO_FOLDER", playlist.folder);
						intent.putExtra(
								"com.selbetro.campursari.mp3.terbaru.SetRingtoneService"
										+ ".RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio217085.this, R.string
									.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio217085.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio217085.this,
					getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true for any non-null url that differs from lastBadHtml, and false for null. It
	 * decides whether a live stream is queried again or shown without stream details.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * A swatch of -1 means none was found, so the control bar keeps its background. The text
	 * colour goes to applyThemeColors either way, and there -1 selects the theme fallback.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controlsLayout = (LinearLayout)findViewById(
					R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(color);
	}

	private ImageButton playButton;
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
	 * the service holds this playlist; in every other case play shows. The views are looked up
	 * once and cached.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean ready = show && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (ready) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (ready) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * These are the starting tints until applyThemeColors runs, and both colours start out equal.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * The primary colour tints the transport buttons, the title and both time labels. The accent
	 * colour, derived from the toolbar theme and the primary colour, tints the shuffle and repeat
	 * indicators. If the colour is -1 and the theme has no toolbar theme, the previous primary
	 * colour is kept.
	 */
	private void applyThemeColors(int primary) {
		// -1 means no swatch color; fall back to the toolbar theme
		if (primary == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = primary;
		}

		// Without a toolbar theme the accent simply equals the primary colour.
		accentColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
					primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(
				R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(
				R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that an instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the two managed dialogs. Their content is not set here, because onPrepareDialog fills
	 * it each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK, and on cancel below, stops the dialog
								// from reopening after recreation.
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
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request builds a fresh one; nothing happens if no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs on every showDialog call. It fills the info dialog from the trackInfo fields, or it
	 * starts the metadata task that will later produce them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider line and text are shown or hidden together,
				// depending on whether its string is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(
							R.id.title_text);
					if (title != null) {
						// A missing or empty title falls back to the track_has_no_title text.
						title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(
							R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(
							R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(
							R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(
							R.id.album_heading);
					View albumLine = trackInfoView.findViewById(
							R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(
							R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(
							R.id.year_heading);
					View yearLine = trackInfoView.findViewById(
							R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(
							R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(
							R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(
							R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(
							R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would clamp to the old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
									R.id.scrollview);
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Picks a metadata task for pendingTrackItem and stores it in trackInfoTask so that
			// cancel and destroy can stop it. Each task gets a callback built around this activity
			// and the item.
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;

					// Live streams are queried with ShoutcastInfoTask unless their uri matches
					// lastBadHtml; in that case the dialog opens at once with the empty
					// LoadedItem, showing only title and description.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ResultCallback(this, item));
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, LoadedItem.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(this, item);

						// Assets are opened by path relative to the playlist folder. For example,
						// folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
						// folder leaves just "a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;

							try {
								String path = item.uri;
								String assetFolder = (playlist != null) ? playlist.folder : null;

								if (assetFolder != null && !"".equals(assetFolder)) {
									path = assetFolder + "/" + path;
								}

								AssetFileDescriptor fd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new ItemInfoRunnable(this, item));
								}
							}
						} else {
							// Any other item is read by StreamInfoTask from its uri.
							StreamInfoTask fileTask = new StreamInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
				break;
		}
	}

	/**
	 * A single Toast is reused, so rapid changes replace its text instead of queuing several
	 * toasts; null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio217085.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The transport buttons turn into start intents for the service class, using the action
	 * strings the service provides. Prev and next fall back to moving the local cursor when the
	 * service is on another playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				// Before playing, the service is given this playlist with a reset error count. The
				// intent carries the current index (0 without a playlist) and player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio217085.this, audioService.getClass());
					intent.putExtra(
							"com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio217085.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio217085.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While the service holds this playlist, its own previous action moves playback;
				// otherwise only the local cursor moves and the rows are redrawn to show it.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio217085.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio217085.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio217085.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio217085.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL is treated as on, so one tap switches it back to
				// SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the row position as its item id and the action as its group id;
	 * onContextItemSelected reads both back. Only the info, sound and share groups are added here.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					// A null item still gets the sound and share entries, under a generic header
					// and without the info entry.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also requires telephony, matching the check that setRingtone
				// makes.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(CONTEXT_GROUP_SET_NOTIFICATION, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(CONTEXT_GROUP_SET_ALARM, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(CONTEXT_GROUP_SHARE, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// Items with id -1 did not come from a track row, so they go to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent;

		switch (groupId) {
			// Storing the item before showDialog matters, because onPrepareDialog starts the fetch
			// for whatever pendingTrackItem holds.
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					// The write-settings grant is checked first; the storage permission is handled
					// afterwards in applySoundWithPermission. The notification and alarm branches
					// below follow the same two steps.
					if (canWriteSettings()) {
						applySoundWithPermission(
								PERMISSIONS_REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(
								PERMISSIONS_REQUEST_SET_RINGTONE, index);
					}
				}
				break;

			case CONTEXT_GROUP_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(
								PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(
								PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case CONTEXT_GROUP_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(
								PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(
								PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					}
				}
				break;

			case CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					intent = null;
					AudioItem audioItem;

					if (playlist != null) {
						audioItem = playlist.getItem(index);

						if (audioItem != null) {
							// describeItem supplies the title, details and remote uri wrapped in
							// the listening-to text, with the app name used if that comes back
							// empty.
							String content = describeItem(audioItem);

							if (content.length() == 0) {
								content = getString(R.string.listening_to,
										AppUtils.getAppName(Audio217085.this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(Audio217085.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio217085.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Builds a PendingIntent that will later start AudioService playing this row. It
			// carries the playlist id, the manager's action prefix, the title and a nested
			// PendingIntent that reloads the saved playlist file. The cache service fires it once
			// the download finishes, and it is handed over directly or through a DOWNLOAD start
			// intent when the cache service is not bound.
			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Separate request codes from IdGenerator keep the outer and nested
						// PendingIntents distinct from each other and from earlier requests.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						intent = new Intent(
								"com.selbetro.campursari.mp3.terbaru.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX",
								index);
						intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE",
								0);

						if (currentPlaylist != null) {
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						intent.putExtra(
								"com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
								Audio217085_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TITLE",
									title);
						}

						Intent playlistIntent = Audio217085_PlaylistManager.
								createLoadIntent(this, "Audio217085_playlist.json");
						intent.putExtra(
								"com.selbetro.campursari.mp3.terbaru.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
						PendingIntent pi = PendingIntent.getService(this,
								requestCode, intent, 0);

						if (pi != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.uri,
										false, true, pi);
							} else {
								Intent cacheIntent = new Intent(
										"com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT", pi);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio217085.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// The same download is requested by start intent when the cache service is
						// not bound, and by a direct call when it is.
						if (audioCacheService == null) {
							intent = new Intent(
									"com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY",
									false);
							startService(intent);
						} else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;

			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_RESUME:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_GROUP_PAUSE:
				// Pause and stop act only when the row is the current item of the playlist the
				// service is holding; autoplay is switched off so the service does not move on by
				// itself.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			// Rewinding sets the cached item's size to 0 through setItemSize. If the row is the
			// service's current item, playback also seeks to 0.
			case CONTEXT_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean updateItems = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}

						updateItems = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(index), 0);
						updateItems = true;
					}

					if (updateItems) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent(
									"com.selbetro.campursari.mp3.terbaru.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled above reports the item as consumed, even when a guard skipped the
		// action.
		return true;
	}

	/**
	 * Publishes an empty playlist with the same name, id and modes through setCurrentPlaylist,
	 * then asks the manager to fill it from the four resource arrays and save the result to the
	 * JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio217085_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio217085/playlist_2";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();

		// This is the same id that onCreate gives the resource-built list, so both sources produce
		// a playlist under one id.
		String playlistId = getClass().getName();
		playlistBuilder.id = playlistId;

		Playlist p = playlistBuilder.build();
		Audio217085_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio217085_track_files);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio217085_track_titles);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio217085_track_descriptions);
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio217085_track_types);

		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
				"Audio217085_playlist.json");
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The playlist is published through the static setter before the service starts, so the SAVE
	 * action writes the list the screen currently holds.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.SAVE",
				null, this, Audio217085_PlaylistManager.class);

		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
				"Audio217085_playlist.json");
		Audio217085_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Mirrors service broadcasts into the control bar and the rows. Every broadcast is ignored
	 * while the service holds some other playlist, so another screen's playback never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.selbetro.campursari.mp3.terbaru.extra.STATE");
				intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the new title and the pause button, stops any blink and
					// resets the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// On stop, the title is blanked unless it already reads no_track; the seek bar
					// is looked up again, because onStop may have dropped it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string
								.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// While paused, the current-time label blinks through blinkHelper.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;

					default:
						break;
				}

				// The rows are redrawn after every state change so each row's status icon follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.selbetro.campursari.mp3.terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent.getStringExtra(
						"com.selbetro.campursari.mp3.terbaru.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. A new text that arrives while the service is
				// stopped and a title is still shown blanks the title instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.selbetro.campursari.mp3.terbaru.extra.ERROR_MESSAGE");

				// Errors replace the title text; a broadcast without a message leaves the title
				// unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling in this screen
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling in this screen
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded list replaces the current
	 * one, a missing saved file starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the list is replaced. It is true when the service exists and
				// either holds no playlist or holds this same playlist; in that case the service
				// is switched to the new copy as well.
				boolean startSynced = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the swap, so the user's stored choices override
				// whatever the loaded file carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio217085_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The list is saved again right after loading, so the file holds the reapplied
					// modes.
					savePlaylist();

					if (startSynced) {
						// Sync to playlist in media service
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					refreshPlaybackUi();

					if (audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved copy, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a loaded list, without the extra save, because the expand
				// request already asked the manager to save. The spinner is stopped even if no
				// list came back.
				boolean startSynced = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio217085_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (startSynced) {
						// Sync to playlist in media service
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String s = intent.getStringExtra(
						"com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);

					switch (status) {
						// Only an expansion error needs handling here, to stop the spinner; other
						// statuses are ignored.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the service the new playlist while keeping playback on the same track. If the service
	 * holds a different playlist, the method returns and leaves the service untouched. If it holds
	 * the same playlist as another instance, the playing track's position is carried over before
	 * the swap.
	 */
	private void updatePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist existing = audioService.getPlaylist();
			if (existing != null) {
				Playlist.ensureInitialized();

				if (!existing.matches(this.playlist)) {
					// These are different instances
					if (!existing.isSamePlaylist(playlist)) {
						return;
					}

					// Try to keep the track position in the old playlist the same
					int index = existing.getCurrentIndex();
					// The service's own index is kept only while the new list's item there matches
					// the item actually playing. Otherwise the playing item is looked up in the new
					// list, first as an item and then by uri. If both fail, index stays -1 and the
					// new list's own index is left alone.
					if (index == -1 || !AudioItem.areSameTrack(playlist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The new list records the service's playback state, which saveScrollPosition
				// later stores in preferences.
				playlist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than the given age; 0 is
	 * passed when track info is being restored. The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.LOAD",
				null, this, Audio217085_PlaylistManager.class);

		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME",
				"Audio217085_playlist.json");
		intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * The adapter is created once and later only receives the new playlist. After restoring the
	 * scroll, an autoplay request is honoured when the service is stopped, or paused on another
	 * playlist. An explicit track from the launch intent wins over pendingAutoPlay.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio217085));
			} else {
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreScrollPosition();

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying)) {
						playTrackAt(autoPlayTrack);
					}

					// The explicit track is consumed even when playback did not start, so it never
					// fires on a later refresh.
					autoPlayTrack = -1;
				} else if (pendingAutoPlay) {
					boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying)) {
						playTrackAt(0);
					}
				} else {
					// Without any autoplay request the method returns early; without a list or a
					// service, the request waits for onServiceConnected.
					return;
				}

				pendingAutoPlay = false;
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the shown title; it is saved in the bundle and compared with no_track
		// to decide when the title may be replaced.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, stores it with a
	 * synchronous commit, and shows the description if there is one.
	 */
	private void setRepeatMode(RepeatMode mode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(PREFS_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent tint; ALL_TRACKS shows the same icon in the
	 * primary tint; ONE_TRACK switches to the repeat-one icon in the primary tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this,
						R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The stored preference wins. readRepeatPref defaults to OFF whenever preferences exist, so
	 * the playlist and service fallbacks only apply when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = readRepeatPref();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Reads the mode name stored by setRepeatMode, with OFF as the default, and converts it back
	 * with valueOf.
	 */
	private RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;

		if (prefs != null) {
			String modeName = prefs.getString(PREFS_REPEAT_MODE,
				RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * Resolves the shuffle mode the same way as the repeat mode: preference first, defaulting to
	 * SEQUENTIAL, then playlist, service and SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = readShufflePref();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode mode = null;

		if (prefs != null) {
			String modeName = prefs.getString(PREFS_PLAYLIST_MODE,
				ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * The local list is shuffled when shuffle is switched on. The service's list is shuffled
	 * separately, unless hasSameOrder reports that it already matches the freshly shuffled local
	 * list. After that the mode is stored and a toast shown.
	 */
	private void setShuffleMode(ShuffleMode mode, String description) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist == null
					|| !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}

		// The rows show the new order at once.
		if (recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(PREFS_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * SHUFFLE only changes the tint to primary and keeps the current icon; SEQUENTIAL and any
	 * other mode reset the shuffle icon and tint it with the accent colour.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorId;

			switch (mode) {
				case SHUFFLE:
					colorId = primaryColor;
					shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = accentColor;
					shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Scrolls to the row index saved by saveScrollPosition in the activity's private preferences,
	 * or to the top when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1). With a
	 * playlist it also stores the player state name and the current track index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null) {
					edit.putInt("listIndex", index);

					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True whenever the bound service holds this playlist, whether it is playing, paused or
	 * stopped; false with no service or no playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Moves the cursor, then sends the service a play intent for that index, but only when the
	 * adapter has an item there and the service is bound. The cached title view is dropped so the
	 * next title update looks it up again.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TRACK_INDEX", index);

			startService(intent);

			trackTitleView = null;

			// If the service is not bound yet, binding with the same intent makes
			// onServiceConnected refresh the UI; otherwise the UI is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * When the service is absent or holds another playlist, it resets the bar to a disabled
	 * no-track state. Otherwise it enables seeking, syncs duration, position and title, and starts
	 * the once-a-second progress updater while the service is playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				String text = getString(R.string.no_track);
				setTrackTitle(text);
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// Duration and position are read only from a prepared service; before that, the
				// bar just sits at 0.
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);

					// The service's title is taken only when none is shown or the title reads
					// no_track, so an error message or stream text already on screen is kept.
					if (trackTitleView == null
							|| statusText == null || statusText.equals(getString(R.string
							.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					String position;

					// A position of -1 means none is available and is shown as 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						position = TimeFormat.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						position = "0:00";
					}

					setCurrentTime(position);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek; progress changes made by code are ignored
						// here. The time label follows the drag even if seeking is skipped.
						if (fromUser) {
							// Seek mode
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The final button state follows isPlaying, so a prepared but paused track shows
				// the play button.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/**
	 * If the menu item does not exist yet, refreshSpinning stays true so that onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean success = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			success = false;
		}

		// Remember to start the spinner once the menu item exists
		refreshSpinning = !success;
	}

	/**
	 * Stopping the blink may leave the label hidden mid-phase, so it is forced visible again.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preference file, separate from the
	 * activity-private preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Builds share text from the title plus any album, artist and year in parentheses, then
	 * appends the uri for remote items. For example, title "T", artist "B" and year "Y" give "T
	 * (B, Y)". With no title the uri alone is used. The result is wrapped in the listening_to
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {
			String s = item.title;

			if (s != null && s.length() > 0) {
				result = s;

				StringBuilder sb;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					s += " (";

					if (hasAlbum) {
						s += album;

						if (hasArtist) {
							s += ", " + artist;
						}

						if (hasYear) {
							sb = new StringBuilder();
							sb.append(s);
							sb.append(", ");
							sb.append(year);
							s = sb.toString();
						}
					} else if (hasArtist) {
						s += artist;

						if (hasYear) {
							sb = new StringBuilder();
							sb.append(s);
							sb.append(", ");
							sb.append(year);
							s = sb.toString();
						}
					} else if (hasYear) {
						sb = new StringBuilder();
						sb.append(s);
						sb.append(year);
						s = sb.toString();
					}

					result = s + ")";
				}

				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}

					result += item.uri;
				}
			} else {
				s = item.uri;
				if (s != null && s.length() > 0) {
					result = s;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * An expandable playlist is refreshed on return: re-expanded if the last status was EXPANDED,
	 * or reloaded from a copy up to a day old if it was SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper2.onActivityRestart();
			PlaylistStatus status = Audio217085_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;

		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(resId);
	}

	/**
	 * Binds the playback service unless it is bound or a bind is already pending; bindRequested
	 * blocks a second bind before onServiceConnected arrives. The three local receivers are
	 * registered once each, then the bar is reset to its no-track state until the service
	 * connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selbetro.campursari.mp3.terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.selbetro.campursari.mp3.terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selbetro.campursari.mp3.terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selbetro.campursari.mp3.terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy with it, cancels the cache sync and
	 * unbinds. It also unregisters the receivers, drops view references and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio217085_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that is still pending must be unbound too, otherwise the connection would outlive
		// the stopped screen.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the system settings screen, the pending sound request continues if the write
	 * grant was given; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217085_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private AudioService audioService;
	/**
	 * Adopts the service's copy of this playlist when the service already holds it, or hands the
	 * service this list when the service holds none. Any autoplay request waiting for the
	 * connection is then carried out, and both mode indicators are synced.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference to the service object, and get() reads it.
			audioService = (AudioService)binder.serviceReference.get();

			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// True when the service already has a non-empty playlist of its own.
				boolean newPlaylist = p != null && p.size() != 0;

				if (newPlaylist) {
					// Sharing the service's instance keeps cursor and order changes visible to
					// both sides.
					if (playlist.isSamePlaylist(p)) {
						// Take over the service's copy of the track list
						playlist = p;

						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter)recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// The service doesn't know what the current playlist
					// is yet
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at the shared cache file, and
	 * mergeAndDeleteCache is called with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio217085_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheRecord = null;
		}
	};
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * Each run flips the current-time label between visible and invisible, creating the blink
	 * while paused.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (textVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				textVisible = !textVisible;
			}
		}
	});

	/**
	 * Updates the bar and the time label, and reposts itself every 1000 ms while the service is
	 * playing. It stops rescheduling once playback pauses or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();

				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					// A position of -1 is passed to the bar unchanged, while the label shows 0:00.
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control bar and wires its buttons, then sets up the list and restores saved
	 * dialog and title state. It then chooses the playlist source: resources directly, or a load
	 * through the manager when the list is expandable. Nothing is started while the manager is
	 * already loading or expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio217085_activity_title);

		// The stub's layout is swapped for the music controls before inflating; if inflation
		// yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout file.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		boolean trackInfoPending;

		// Restores the track info dialog text, the refresh spinner state and the title shown
		// before recreation.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled pending item means the progress dialog was open, which also counts as
			// track info still pending.
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra of -1 means no track was requested at launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is busy, no second load is started; the broadcast from the running job
		// delivers the list.
		boolean expanding = Audio217085_PlaylistManager.isLoadingOrExpanding(
				this);

		if (!expanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio217085_track_types, R.array.Audio217085_track_files);

			if (!playlistExpandable) {
				// Use the playlist embedded in the resources
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio217085/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Audio217085_track_files,
						R.array.Audio217085_track_titles,
						R.array.Audio217085_track_descriptions,
						R.array.Audio217085_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();

				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				refreshList();
			} else {
				// Expandable lists get the refresh action, and loading happens asynchronously
				// through the manager.
				needRefreshAction = true;

				// Load the playlist from disk; accept a day-old copy unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
		} else {
			// On a fresh start the expandable flag is recomputed; after recreation the restored
			// value is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio217085_track_types, R.array.Audio217085_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio217085_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper2.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies the theme fallback colours until a toolbar swatch arrives through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll row and player state are saved on every pause, so restoreScrollPosition can
		// return to them later.
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Pins the share action when sharing is enabled and removes it otherwise. The refresh item is
	 * kept only for expandable lists, and a spinner requested earlier is started now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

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

			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			// Hide the refresh button if the playlist is static
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem subitem = submenu.findItem(itemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId;

				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subitem = submenu.findItem(itemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.share:
				String content = "";

				// Share prefers the service's now-playing text when the service is prepared,
				// adding the uri for remote items. Otherwise it describes the playlist's current
				// item, and it falls back to the app name when the text is still empty.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(
							R.string.no_track))) {
						content = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (content.length() > 0) {
							content += " ";
						}

						content += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					content = describeItem(playlist.getCurrentItem());
				}

				if (content.length() == 0) {
					content = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(intent);
				break;

			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
				break;
			}

			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_off: {
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				// The shuffle entries report themselves unhandled, so the base class also receives
				// the selection.
				itemHandled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				itemHandled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat entries apply only when a playlist exists; without one the selection
				// goes to the base class.
				if (playlist != null) {
					RepeatMode mode = RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					itemHandled = false;
				}
				break;
			}

			case R.id.refresh: {
				// Saves the scroll position before expanding, so restoreScrollPosition can return
				// to it after the list is rebuilt.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default:
				itemHandled = false;
				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * With the storage permission granted, the stored row is applied for the requested sound type;
	 * the pending request is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Saves what onCreate reads back: the pending fetch item, dialog flags and text, refresh state
	 * and the shown title. The dialog's scroll offset is taken live only while the dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Stops any metadata fetch still running and drops the references held for it and for the
	 * playback service.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper2.loadAd(this, adLayout);
	}

	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Preference file and keys used for the stored shuffle and repeat modes.
	 */
	private static final String PREFS_NAME = "com.selbetro.campursari.mp3.terbaru.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Permission request codes that also tell applySoundWithPermission which sound type to set.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context-menu group ids; each entry's item id carries the row position.
	 */
	private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_RESUME = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_REWIND = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The row to play once the list and the service are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

}
