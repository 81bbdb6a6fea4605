/*
 * A single callback through which a finished tag read is delivered.
 */
package com.selbetro.campursari.mp3.terbaru;

/**
 * Gets the tags a track-info task read, on the main thread; null when there are none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
