/*
 * Handles one load request per intent: it reads the named index file, registers the parsed map,
 * then broadcasts the outcome as the action suffix LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME and registers it with AudioCacheService under that name.
 */
public class AudioCacheLoader extends CacheFileService {

	private static final String BROADCAST = "com.selbetro.campursari.mp3.terbaru.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader", 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// FILENAME and the MERGE_AND_DELETE flag, false by default, are echoed so the receiver
		// knows which file finished and what it asked to be done next.
		broadcast(new Intent(BROADCAST + result).putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}
}
