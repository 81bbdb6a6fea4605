/*
 * Gives the track-info tasks two helpers. readTags copies the title, artist, album and year tags
 * from a MediaMetadataRetriever into a TrackInfo. release frees the retriever and swallows any
 * failure, so a subclass can call it in a finally block after reading without hiding its own
 * result.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A fetch of a track's information in the background, for the track-info dialog. It delivers one
 * result on the main thread, and nothing once cancelled.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * The tags a retriever holds for its data source, or null when it holds none.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Any one tag keeps the result; only when all four are null does the caller get null, so
		// it has just one value to test.
		if (info.title == null && info.artist == null && info.album == null && info.year == null) {
			return null;
		}
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Released as far as it can be.
		}
	}
}
