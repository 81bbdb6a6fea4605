/*
 * One method reports the item's string key with its new CacheItem.CacheState.
 */
package com.selbetro.campursari.mp3.terbaru;

/**
 * Told of every status change of an AudioCacheMap item.
 */
public interface StatusCallback {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
