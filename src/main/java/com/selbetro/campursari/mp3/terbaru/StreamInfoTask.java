/*
 * Points a MediaMetadataRetriever at the URL with an empty header map in doInBackground, reads its
 * tags through readTags, and hands the result to the listener in onPostExecute.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its URL.
 */
public class StreamInfoTask extends MetadataTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
