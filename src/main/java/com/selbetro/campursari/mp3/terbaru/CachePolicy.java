/*
 * Both checks come down to whether external storage is currently mounted with read and write
 * access, so downloading is allowed exactly when the cache is enabled.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.os.Environment;

/**
 * When the audio cache may be used.
 */
public class CachePolicy {

	/**
	 * Cached files live on the external storage, so the cache works while it is mounted.
	 */
	public static boolean isCacheEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Queued downloads may start on their own while the cache works.
	 */
	public static boolean isDownloadAllowed() {
		return isCacheEnabled();
	}
}
