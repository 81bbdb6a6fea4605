/*
 * Handles one save request: it looks up the map registered under FILENAME, writes it to that file,
 * and broadcasts SAVED or ERROR with the filename.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService registered under FILENAME to that file.
 */
public class AudioCacheSaver extends CacheFileService {

	private static final String BROADCAST = "com.selbetro.campursari.mp3.terbaru.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver", 2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR covers both a filename with no registered map and a write that failed.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(new Intent(BROADCAST + result).putExtra(EXTRA + "FILENAME", filename));
	}
}
