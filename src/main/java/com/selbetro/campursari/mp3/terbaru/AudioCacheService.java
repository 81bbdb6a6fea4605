/*
 * Runs an Android service that owns the live audio cache map, starts downloads into it and keeps
 * it saved and loaded through the helper services FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Requests arrive as start intents or as direct method
 * calls. Results come back as local broadcasts, which four inner receivers turn into item status
 * changes, pending-download bookkeeping and re-broadcasts under the AudioCache actions. A count of
 * active downloads keeps the foreground notification up until it returns to zero, and the map is
 * then saved if it changed. A static registry maps cache file names to AudioCacheMap objects: a
 * save registers the map before the saver is started with only the name, and a finished load is
 * taken back out of the registry by name.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.selbetro.campursari.mp3.terbaru.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdHelper {

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * currentFile names the cache file the live map belongs to, with empty meaning none has been
     * chosen yet. savingFile and loadingFile hold the name of the save or load in flight, so a
     * second request for the same name is skipped and result broadcasts for other names are
     * ignored. queuedFile, when it is non-empty, is loaded once the running save ends.
     */
    private String currentFile = "", savingFile, loadingFile, queuedFile = "";

    /**
     * Holds the keys of downloads started by downloadItem or reported as DOWNLOADING. It is
     * created on the first add and set back to null whenever the last key is removed, so null and
     * empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Each call to startForegroundNotification raises this count by one, and a finished, cancelled
     * or failed pending or current download lowers it by one. When it reaches zero or below it is
     * clamped to 0, the map is saved if it changed and the foreground notification is removed.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;

    /**
     * lastChangeTime is stamped on each status callback and on each successful merge. lastSaveTime
     * is the start time of the last save that succeeded, and savingTime is the start time of the
     * save in flight. hasChangedSinceSave compares the first two.
     */
    private long lastChangeTime, lastSaveTime, savingTime;

    /**
     * Cache maps report file deletion results here. Success re-broadcasts DELETED with the key and
     * path. Failure sends an ERROR with the key in FILE and a message built from the
     * unable_to_delete_file string and the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {

        @Override
        public final void onDeleteResult(final String fromUri, final String toPath, final boolean result) {

            if (result)
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            else
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener above is already set when
     * this map is built, and moving this line above it would hand the map a null callback.
     * statusListener is declared below and is still null at this point, which is why onCreate
     * attaches it later.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached as statusCallback to whichever map is live. Each call marks the cache as changed,
     * sends a STATUS_CHANGE broadcast carrying the status enum name and the key, and is passed on
     * to listener when one is set.
     */
    private StatusCallback statusListener = new StatusCallback() {

        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            // Stamping the time here makes hasChangedSinceSave true, so saveIfChanged and
            // SAVE_CACHE requests with ONLY_IF_CHANGED will write the change.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.STATUS", status.name());
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(key, status);
        }
    };

    private StatusCallback listener;

    /**
     * Handles results from AudioCacheUpdater, which records downloads in cache files other than
     * the current one. For all three outcomes, if the key is pending, its entry is released and
     * one active download is counted off. Only SAVED broadcasts DOWNLOADED, and it does so even
     * for keys that are not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.selbetro.campursari.mp3.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    final String toPath = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", false);

                    // The caller's pending intent is fired before the bookkeeping. A
                    // CanceledException is swallowed, so a pending intent that was cancelled does
                    // not stop the count from being lowered.
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A key is still pending here when the downloader's DOWNLOADED handler left it
                    // in the set. For example, that happens when the key was not in the current
                    // map and the event was not for the current file. If that handler already
                    // removed the key and lowered the count, this branch is skipped, so one
                    // download is never counted off twice.
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Clamped at 0 so an extra terminal event cannot push the count below
                        // zero. Reaching zero saves pending changes and calls
                        // stopForeground(true), which also removes the notification.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.selbetro.campursari.mp3.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.selbetro.campursari.mp3.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each branch needs a non-empty FROM_URI. An event is acted on
     * when it is tagged with the current cache file or its key is held by the current map.
     * DOWNLOADED for another cache file is also handed to the updater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.AUDIO_CACHE_FILENAME");
            // False for a null AUDIO_CACHE_FILENAME or for a name other than currentFile. For
            // example, downloadItem tags a download with the file that was current when it
            // started, and a later setCurrentCache makes that tag non-current.
            final boolean isCurrent = (cacheFile != null) && cacheFile.equals(AudioCacheService.this.currentFile);

            if ("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The return leaves onReceive entirely. No later branch is skipped by it,
                    // because an intent carries a single action.
                    if (!isCurrent && !AudioCacheService.this.cacheMap.hasItem(fromUri))
                        return;

                    final String toPath = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH");

                    // Adding to the set is idempotent, so a key already added by downloadItem is
                    // not recorded twice. activeDownloads is not touched here, since it was raised
                    // when the download was started.
                    AudioCacheService.this.cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // For a non-current event whose key is in the live map, both this block and
                    // the forwarding below run: the live map is updated here and the other file is
                    // updated through the updater.
                    if (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH");

                        // Sets the flag to true and the status to DOWNLOADED together.
                        // deleteCachedFile later reverses both, setting the flag to false and the
                        // status to READY.
                        AudioCacheService.this.cacheMap.setItemFlag(fromUri, true);
                        AudioCacheService.this.cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT");

                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Evaluated before the key is removed below, because removal would make
                        // isPendingDownload false. A download tagged with the current file is
                        // counted off even if its key never entered the pending set.
                        boolean wasDecremented = isCurrent || AudioCacheService.this.isPendingDownload(fromUri);

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        if (wasDecremented) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Downloads started for another cache file are recorded in that file
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH");
                        // When the key is not in the live map, its pending entry is left in place
                        // here, so AudioCacheUpdaterReceiver releases it when the updater reports
                        // SAVED, CANCELLED or ERROR. A null or empty cacheFile makes
                        // markDownloadedInCache return without doing anything.
                        AudioCacheService.this.markDownloadedInCache(cacheFile, fromUri, toPath, intent);
                    }
                }
            }

            // The notification id matches the one passed to startForeground, so this notify
            // replaces the foreground notification in place rather than adding a second one.
            if ("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrent && !AudioCacheService.this.cacheMap.hasItem(fromUri))
                        return;

                    final long downloadedBytes = intent.getLongExtra("com.selbetro.campursari.mp3.terbaru.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.selbetro.campursari.mp3.terbaru.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH");
                    // Only the last path segment is shown. "/storage/music/song.mp3" gives
                    // "song.mp3". "dir\\a.mp3" has no slash, so the backslash is used and the
                    // result is "a.mp3". A name with neither separator is shown whole, and a null
                    // TO_PATH leaves the text empty.
                    String outputFilename = "";

                    if (toPath != null) {
                        outputFilename = toPath;

                        int i = outputFilename.lastIndexOf('/');

                        if (i < 0) {
                            i = outputFilename.lastIndexOf('\\');
                        }

                        if (i >= 0) {
                            outputFilename = outputFilename.substring(i + 1);
                        }
                    }

                    // The builder is shared, so the text and progress set here stay on it until
                    // the next update. downloadItem clears the text before the next foreground
                    // start. The bar is determinate: for example, 512000 of 1024000 bytes draws it
                    // half full.
                    final Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(outputFilename)
                        .setProgress((int) totalBytes, (int) downloadedBytes, false)
                        .build();

                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrent && !AudioCacheService.this.cacheMap.hasItem(fromUri))
                        return;

                    // The status is set before the pending entry is released. This handler sends
                    // no AudioCache CANCELLED broadcast; that action is used only for saver and
                    // loader results.
                    AudioCacheService.this.cacheMap.setItemStatus(fromUri, CacheState.CANCELLED);

                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri)) {

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrent && !AudioCacheService.this.cacheMap.hasItem(fromUri))
                        return;

                    // Unlike CANCELLED, a failure is reported through an AudioCache ERROR
                    // broadcast as well as through the item status.
                    AudioCacheService.this.cacheMap.setItemStatus(fromUri, CacheState.ERROR);

                    final String error = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.ERROR_MESSAGE");

                    // A message supplied by the downloader goes out with the failing key in FILE.
                    // With no message, broadcastError sends an empty FILE extra.
                    if ((error != null) && (error.length() > 0)) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Same release rule as DOWNLOADED and CANCELLED: a current-file download or a
                    // pending key lowers activeDownloads once and, at zero, saves and leaves the
                    // foreground.
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri)) {

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver results against savingFile. SAVED moves lastSaveTime and re-broadcasts SAVED
     * with the file name. CANCELLED re-broadcasts CANCELLED with the name, and ERROR sends
     * broadcastError with an empty FILE. In each matching case savingFile is cleared and any
     * queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.selbetro.campursari.mp3.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");

                if (filename != null) {
                    // Events for any other filename are stale and ignored. lastSaveTime moves only
                    // on success, to the time the save started, so a change made while it ran is
                    // still unsaved; after a cancel or error hasChangedSinceSave stays true and
                    // the next saveIfChanged tries again.
                    if (filename.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;

                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME", filename);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);

                        // Clearing savingFile lets saveCache accept a new save of the same name,
                        // which it refuses while the name still matches.
                        AudioCacheService.this.savingFile = "";

                        // A queued file name is loaded once the save ends, and the queue is
                        // cleared. loadCacheFile also clears it when the name matches.
                        if ((queuedFile != null) && (queuedFile.length() > 0)) {
                            loadCacheFile(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            } else {
                if ("com.selbetro.campursari.mp3.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");

                    if (filename != null) {
                        if (filename.equals(AudioCacheService.this.savingFile)) {
                            AudioCacheService.this.broadcastCancelled(filename);
                            AudioCacheService.this.savingFile = "";

                            if ((queuedFile != null) && (queuedFile.length() > 0)) {
                                loadCacheFile(queuedFile);
                                queuedFile = "";
                            }
                        }
                    }
                } else {
                    if ("com.selbetro.campursari.mp3.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        final String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");

                        if (filename != null) {
                            if (filename.equals(AudioCacheService.this.savingFile)) {
                                AudioCacheService.this.broadcastError();
                                AudioCacheService.this.savingFile = "";

                                if ((queuedFile != null) && (queuedFile.length() > 0)) {
                                    loadCacheFile(queuedFile);
                                    queuedFile = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of request: plain loads of the current file, started by
     * loadCacheFile, and merge-and-delete requests, started by mergeAndDeleteCache with
     * MERGE_AND_DELETE set. Plain results are matched against currentFile or loadingFile. For
     * merge requests, a LOADED result is checked against the current file and the registry, a
     * FILE_NOT_FOUND result marks the file, and an ERROR result is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        boolean loaded = false;

                        // A merge result for the current file is refused, so the live map is never
                        // merged into itself.
                        if ((filename.length() > 0) && !filename.equals(AudioCacheService.this.currentFile)) {
                            // Only a map found in the registry under this name is merged. With
                            // none registered, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

                            if (cacheMap != null) {
                                // The loaded map becomes the live map, so it takes over the delete
                                // and status callbacks.
                                cacheMap.deleteCallback = AudioCacheService.this.deleteListener;
                                cacheMap.statusCallback = AudioCacheService.this.statusListener;

                                if (cacheMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        // mergeCache is called on the loaded map with the old live
                                        // map as its argument, and the loaded map then replaces
                                        // the live one.
                                        cacheMap.mergeCache(AudioCacheService.this.cacheMap);
                                    }
                                }

                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map is registered under the current file name, not
                                // the merged file's name, so the next save of currentFile writes
                                // it. The merged file's own registry entry is removed below.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as an asynchronous task whose
                                // result is ignored.
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                        }
                                    }).execute(new String[] {path});
                                }

                                // Marking the file stops mergeAndDeleteCache from asking the
                                // loader for it again, even if the delete above has not finished
                                // or fails.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(filename);
                                }

                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // Stamping the change time makes the merged content eligible for the
                            // next saveIfChanged.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if it is still for the current file.
                        // Results for any other name are dropped.
                        if (filename.equals(AudioCacheService.this.currentFile)) {
                            // With merge set to true, setCurrentFile takes the loaded map from the
                            // registry and calls mergeCache on it with the old live map. If no map
                            // is registered, it builds an empty one and calls loadCacheFile, which
                            // returns at once because loadingFile still equals this name.
                            // loadingFile is cleared only after this call.
                            AudioCacheService.this.setCurrentFile(filename, true);

                            if (filename.equals(AudioCacheService.this.queuedFile)) {
                                AudioCacheService.this.queuedFile = "";
                            }

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            } else {
                if ("com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");

                    if ((filename != null) && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                } else {
                    if ("com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        final String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");
                        boolean merge = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.extra.MERGE_AND_DELETE", false);

                        // A missing file in a merge request is recorded so it is not requested
                        // again. A null name is ignored by markNotFound.
                        if (merge) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if ((filename != null) && filename.equals(loadingFile)) {
                                AudioCacheService.this.broadcastError();
                                AudioCacheService.this.loadingFile = "";
                            }
                        }
                    } else {
                        if ("com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            final String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");
                            boolean merge = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.extra.MERGE_AND_DELETE", false);

                            // Merge errors are ignored and the file is not marked, so a later
                            // mergeAndDeleteCache call will ask the loader again.
                            if (!merge && (filename != null) && filename.equals(loadingFile)) {
                                AudioCacheService.this.broadcastError();
                                AudioCacheService.this.loadingFile = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so it outlives any one service instance and is shared by name across the process. It
     * is created on the first registration of a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * An empty or null name is ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null) {
            if (cacheMap != null)
                cacheRegistry.put(filename, cacheMap);
            else
                cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0))
            return null;
        return (cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /**
     * Stores a flag in the private preferences file named after this class, under "notfound_" plus
     * the name. For example, "old_cache" is stored as notfound_old_cache = true. apply writes to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String path) {
        if ((path == null) || (path.length() <= 0))
            return;
        SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putBoolean("notfound_" + path, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name that was never marked.
     */
    private static boolean isMarkedNotFound(Context context, String path) {
        boolean found = false;

        if ((path == null) || (path.length() <= 0))
            return false;

        SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

        if (preferences != null) {
            found = preferences.getBoolean("notfound_" + path, false);
        }

        return found;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and later. The id "audio_cache" must match the one given
        // to the notification builder. Low importance gives no sound, and secret visibility hides
        // the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the EMPTY map with a fresh one, so the live map is never one of
        // those two after onCreate.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }

        // statusListener is declared after cacheMap, so it was still null when the field
        // initializer built the map, and it has to be attached here.
        this.cacheMap.statusCallback = this.statusListener;

        // Each receiver is registered only if its field is still null, so a receiver already in
        // place is not registered twice. The filters include the default category, which every
        // broadcast sent by this service also carries.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null)
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resetting savingFile means no stale name can make saveCache refuse a save.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbetro.campursari.mp3.terbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selbetro.campursari.mp3.terbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so results that arrive later are not handled by this
     * instance. saveIfChanged runs while cacheMap is still set, because saveCache does nothing
     * with a null map. The callbacks are then detached, so the registered map no longer calls into
     * this service.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();

        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.deleteCallback = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. For SAVE_CACHE and LOAD_CACHE, a
     * missing or empty FILENAME falls back to currentFile. If both are empty, saveCache or
     * loadCacheFile returns without doing anything. SAVE_CACHE with ONLY_IF_CHANGED set saves only
     * when hasChangedSinceSave is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.selbetro.campursari.mp3.terbaru.AudioCache.action.START")) {

            // pass
        } else {
            if (action.equals("com.selbetro.campursari.mp3.terbaru.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");

                if (((filename == null) || (filename.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                    filename = this.currentFile;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.extra.ONLY_IF_CHANGED", false);

                if (!onlyIfChanged || hasChangedSinceSave()) {
                    persistCache(filename);
                }
            } else {
                if (action.equals("com.selbetro.campursari.mp3.terbaru.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME");

                    if (((filename == null) || (filename.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                        filename = this.currentFile;
                    }

                    loadCacheFile(filename);
                } else {
                    if (action.equals("com.selbetro.campursari.mp3.terbaru.AudioCache.action.SET_ITEM")) {

                        // pass
                    } else if (action.equals("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DOWNLOAD")) {
                        String fromURI = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI");
                        boolean force = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.extra.OVERWRITE", false);
                        boolean autoPlay = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", false);
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT");
                        downloadItem(fromURI, force, autoPlay, autoPlayIntent);
                    } else if (action.equals("com.selbetro.campursari.mp3.terbaru.AudioCache.action.DELETE")) {
                        String fromURI = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI");
                        deleteCachedFile(fromURI);
                    }
                }
            }
        }

        // If the process is killed, the system does not recreate the service to redeliver these
        // intents.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Passed as the size argument to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * This setter and the three below delegate to the live map and do nothing when cacheMap is
     * null, as it is after onDestroy.
     */
    public final void setItemStatusAt(String filename, int position, CacheItem.CacheState status) {
        if (this.cacheMap != null)
            this.cacheMap.setItemStatus(filename, position, status);
    }

    public final void setItemSize(String filename, int size) {
        if (this.cacheMap != null)
            this.cacheMap.setItemContentSize(filename, size);
    }

    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (this.cacheMap != null)
            this.cacheMap.setItemStatus(filename, status);
    }

    public final void setItemFlag(String filename, boolean flag) {
        if (this.cacheMap != null)
            this.cacheMap.setItemFlag(filename, flag);
    }

    /**
     * Switches the live map to the one registered for filename. With none registered, a fresh
     * empty map becomes live, is registered under the name, and a load is started to fill it; the
     * old live map is dropped without being saved here. With one registered, the callbacks move
     * onto it, and if merge is true mergeCache is called on it with the old map before it replaces
     * that map. currentFile is set last in both cases.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.cacheMap.statusCallback = this.statusListener;
            registerCacheMap(filename, this.cacheMap);
            this.loadCacheFile(filename);
        } else {
            cacheMap.deleteCallback = this.deleteListener;
            cacheMap.statusCallback = this.statusListener;

            if (merge && (this.cacheMap != null) && (cacheMap != this.cacheMap))
                cacheMap.mergeCache(this.cacheMap);

            this.cacheMap = cacheMap;
        }

        this.currentFile = filename;
    }

    /**
     * The same name as currentFile does nothing, and an empty name is ignored. If a current file
     * exists, the live map is registered and saved under the old name, then the switch is made
     * without merging, so the two files stay separate. If no current file exists yet, items
     * collected so far are merged into the new file's registered map. With a null cacheMap, the
     * switch is made directly without merging.
     */
    public final void setCurrentCache(String filename) {

        if (filename.length() > 0) {

            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }

                if ((this.currentFile != null) && (this.currentFile.length() > 0)) {
                    this.saveCurrentCache();
                } else {
                    this.setCurrentFile(filename, true);
                    return;
                }
            }

            this.setCurrentFile(filename, false);
        }
    }

    /**
     * Every call here must be matched by one decrement in a receiver. downloadItem calls this
     * exactly once for each download it hands to FileDownloader.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created once and reused for every progress update. The ongoing flag keeps the notification
     * from being swiped away, and alerting only once keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    final boolean isPendingDownload(String fromuri) {
        // A null key or an absent set both give false.
        return (this.pendingDownloads != null) && (fromuri != null) && this.pendingDownloads.contains(fromuri);
    }

    /**
     * ArraySet keeps a small number of keys compactly. The set is recreated here after being
     * nulled on its last removal.
     */
    private void addPendingDownload(String fromuri) {

        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();

        this.pendingDownloads.add(fromuri);
    }

    /**
     * Each broadcast helper sends a default-category intent through LocalBroadcastManager, so only
     * receivers in this app's process see it.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromuri, String topath) {
        Intent intent = new Intent();
        intent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", fromuri);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH", topath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromuri, String topath) {
        Intent intent = new Intent();
        intent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", fromuri);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH", topath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    // Asks the updater to record a finished download in the given cache file
    private void markDownloadedInCache(String cacheFilename, String key, String path, Intent source) {
        // All three values must be non-empty, otherwise no request is sent.
        if ((cacheFilename == null) || cacheFilename.isEmpty() || (key == null) || key.isEmpty() || (path == null) || path.isEmpty())
            return;

        Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

        if (source != null) {
            // All extras from the downloader's broadcast are copied first, so the three puts below
            // override any same-named values.
            intent.putExtras(source.getExtras());
        }

        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.KEY", key);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.PATH", path);
        // On API 26 and later this starts the updater as a foreground service, and below that
        // ContextCompat falls back to startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sent instead of starting a download when the key is already cached and its file exists.
     */
    final void broadcastAlreadyCached(String fromuri, String topath) {
        Intent intent = new Intent();
        intent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", fromuri);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH", topath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, the FILE extra carries the key or name that failed, together with the
     * message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selbetro.campursari.mp3.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void persistCache(String filename) {
        // Always saves the live map, whatever name is given.
        this.saveCache(filename, this.cacheMap);
    }

    /**
     * The comparison is strict, so equal times count as saved. For example, a change at 1000 and a
     * save at 1000 give false, while a change at 1001 gives true.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves under currentFile. When currentFile is empty, saveCache returns without saving,
     * lastChangeTime stays ahead, and a later call tries again.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            final long time = System.currentTimeMillis();
            this.persistCache(this.currentFile);
        }
    }

    private void saveCurrentCache() {
        // Registering under the old name before the switch lets a later setCurrentFile for that
        // name find this map again.
        registerCacheMap(this.currentFile, this.cacheMap);
        this.persistCache(this.currentFile);
    }

    /**
     * Returns early for an empty name, a null map, or a save of the same name that is already in
     * flight. The map is registered before the saver starts, because the saver receives only the
     * file name. savingTime is recorded so SAVED can set lastSaveTime to the start of this save.
     */
    private void saveCache(String filename, AudioCacheMap audioCacheMap) {
        if ((filename == null) || (filename.length() <= 0) || (audioCacheMap == null))
            return;
        else {
            if (filename.equals(this.savingFile))
                return;

            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, audioCacheMap);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME", filename);
            this.savingFile = filename;
            this.savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A second request for the name already loading is ignored. The loader is started with
     * startService, unlike the saver's foreground start. A queued entry with the same name is
     * cleared, since this call covers it.
     */
    final void loadCacheFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (filename.equals(this.loadingFile))
                return;

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME", filename);
            this.loadingFile = filename;
            startService(intent);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no live map; the getters below return false or
     * an empty string in that case.
     */
    public final CacheItem getCacheItem(String filename) {
        return (this.cacheMap != null) ? this.cacheMap.getCacheItem(filename) : CacheItem.empty();
    }

    public final boolean hasItem(String filename) {
        return (this.cacheMap != null) && this.cacheMap.hasItem(filename);
    }

    public final boolean isInCache(String filename) {
        return (this.cacheMap != null) && this.cacheMap.isInCache(filename);
    }

    public final String getCacheDirectory() {
        return (this.cacheMap != null) ? this.cacheMap.getPath() : "";
    }

    public final String getFilePath(String filename) {
        return (this.cacheMap != null) ? this.cacheMap.getFilePath(filename) : "";
    }

    public final String getSavePath(String filename) {
        return (this.cacheMap != null) ? this.cacheMap.getSavePath(filename) : "";
    }

    /**
     * A plain download: no overwrite, no autoplay and no pending intent.
     */
    public final boolean startDownload(String fromuri) {
        return this.downloadItem(fromuri, false, false, null);
    }

    public final void cancelDownload(String fromuri) {
        if ((this.cacheMap != null) && (fromuri != null) && (fromuri.length() > 0)) {
            CacheState state = this.cacheMap.getStatusAt(fromuri);

            // Only a key that is QUEUED or DOWNLOADING is cancelled. Any other state sends nothing
            // to the downloader.
            if ((state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING))
                return;
            Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", fromuri);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
            // The request is tagged with currentFile, the same way downloadItem tags downloads.
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            this.startService(intent);
        }
    }

    /**
     * Returns false when there is no live map, the key is empty, caching is disabled or the key is
     * not in the cache. Otherwise it returns true as soon as the work is started, before an
     * asynchronous delete has finished, and also when the stored path is empty and nothing is
     * done.
     */
    public final boolean deleteCachedFile(final String fromuri) {

        if ((this.cacheMap == null) || (fromuri == null) || (fromuri.length() <= 0) || !CachePolicy.isCacheEnabled() || !this.cacheMap.isInCache(fromuri))
            return false;

        final String path = this.cacheMap.getFilePath(fromuri);

        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);

            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                    @Override
                    public final void onDeleteResult(final boolean result) {

                        // Runs when the asynchronous delete reports back. Success sets the flag to
                        // false and the status to READY, then broadcasts DELETED. Failure only
                        // broadcasts an error, leaving the item's state unchanged.
                        if (result) {
                            AudioCacheService.this.cacheMap.setItemFlag(fromuri, false);
                            AudioCacheService.this.cacheMap.setItemStatus(fromuri, CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(fromuri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(fromuri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(new String[] {path});
            } else {
                // A file already gone from disk is reset at once, and no DELETED broadcast is sent
                // for it.
                this.cacheMap.setItemFlag(fromuri, false);
                this.cacheMap.setItemStatus(fromuri, CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Skipped for the current file and for any name marked not found. The loader's answer arrives
     * in AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    public final void mergeAndDeleteCache(String filename) {
        if ((filename.length() > 0) && !isMarkedNotFound(this, filename) && !filename.equals(AudioCacheService.this.currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FILENAME", filename);
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns true when the key is already pending, when it is already cached with its file on
     * disk, or when a download is started. It returns false for a null map, an empty key or
     * disabled caching.
     */
    public final boolean downloadItem(String fromuri, boolean force, boolean autoplay, PendingIntent autoPlayIntent) {
        // Checked first, so a repeat request for a running download neither restarts it nor raises
        // activeDownloads again.
        if (this.isPendingDownload(fromuri))
            return true;

        if ((this.cacheMap == null) || (fromuri == null) || (fromuri.length() <= 0))
            return false;

        // When force is true the cache check is skipped. A key that is cached but whose file is
        // missing falls through and is downloaded again.
        if (!force && this.cacheMap.isInCache(fromuri)) {
            String path = this.cacheMap.getFilePath(fromuri);

            File file = new File(path);

            if (file.exists()) {
                this.cacheMap.setItemStatus(fromuri, CacheState.READY);
                this.broadcastAlreadyCached(fromuri, path);
                return true;
            }
        }

        if (!CachePolicy.isCacheEnabled())
            return false;

        // The item is marked QUEUED before a path is assigned, which lets cancelDownload act on it
        // as soon as this method returns.
        this.cacheMap.setItemStatus(fromuri, CacheState.QUEUED);

        File cacheDirectory = new File(this.cacheMap.getPath());
        cacheDirectory.mkdirs();
        // A fresh path is generated and stored in the map, and TO_PATH is read back from the map,
        // so the downloader writes to the path the map holds.
        String savePath = this.cacheMap.generateFilePath(fromuri);
        this.cacheMap.setItemFilePath(fromuri, savePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.FROM_URI", fromuri);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TO_PATH", this.cacheMap.getFilePath(fromuri));
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoPlayIntent != null) {
            intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        ArrayList<String> badMimeTypes = new ArrayList<>();
        intent.putExtra("com.selbetro.campursari.mp3.terbaru.extra.OVERWRITE", false);
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.selbetro.campursari.mp3.terbaru.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        // The notification text is cleared of any file name left by an earlier progress update.
        // The foreground start raises activeDownloads by one, and the terminal event for this key
        // later lowers it.
        this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        this.startService(intent);

        // The key becomes pending after the downloader is started, and the DOWNLOADING event adds
        // it again harmlessly.
        this.addPendingDownload(fromuri);

        return true;
    }
}
