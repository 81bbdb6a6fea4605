package com.selbetro.campursari.mp3.terbaru;

/**
 * Marks AudioCacheService; the screens keep a slot of this type for their cache connection.
 */
public interface AdHelper {
}
