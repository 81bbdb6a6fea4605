/*
 * Holds one track's changing cache status; the fields are volatile, so a write on one thread is
 * seen by readers on others.
 */
package com.selbetro.campursari.mp3.terbaru;

/**
 * The cache record of one track, keyed by its source URI in an AudioCacheMap.
 */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * A single shared instance, so writing to its public fields would change what every caller of
	 * empty() sees.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public volatile CacheState state = CacheState.NONE;
	/** The absolute path of the downloaded file, or "" before one is chosen. */
	public volatile String fileName = "";
	/** True while the downloaded file is in the cache. */
	public volatile boolean downloaded;
	public volatile int contentSize;
	public volatile int position;

	/**
	 * The shared record of a track the cache doesn't know.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
