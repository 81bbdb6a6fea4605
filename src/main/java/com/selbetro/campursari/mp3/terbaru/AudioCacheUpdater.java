/*
 * Handles one update request for a single index file. It takes the registered live map or else the
 * file's contents, records the item as downloaded at PATH, saves, and broadcasts SAVED or ERROR.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file other than the current one: item KEY is
 * downloaded to PATH. The file's registered index is used when there is one, else the file itself.
 */
public class AudioCacheUpdater extends CacheFileService {

	private static final String BROADCAST = "com.selbetro.campursari.mp3.terbaru.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", 3);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty index, so the first download recorded for
					// that file creates it.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setItemFilePath(key, path);
			// Flagging the item as downloaded may evict and delete the oldest downloads of this
			// index once it is over its size.
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The request's extras go back with the answer: KEY, PATH, and AUTOPLAY with its intent.
		broadcast(new Intent(BROADCAST + result).putExtras(intent));
	}
}
