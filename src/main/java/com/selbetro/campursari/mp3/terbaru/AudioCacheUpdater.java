package com.selbetro.campursari.mp3.terbaru;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
				map = read(filename);
			}
			map.setItemFilePath(key, path);
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
			OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				map.writeTo(out);
			} finally {
				out.close();
			}
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast(new Intent(BROADCAST + result).putExtra(EXTRA + "KEY", key).putExtra(EXTRA + "PATH", path));
	}

	private AudioCacheMap read(String filename) throws IOException {
		try {
			InputStream in = openFileInput(filename);
			try {
				return AudioCacheMap.readFrom(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		}
	}
}
