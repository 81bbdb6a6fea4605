/*
 * Runs a MetadataTask on one asset descriptor: the background step reads the tags, and the result,
 * null on failure, goes to the listener on completion.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track from its descriptor, which it closes.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset's descriptor points into the
			// package file, not at a file of its own.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A retriever failure yields null, which the listener still receives.
			return null;
		} finally {
			release(retriever);
			try {
				asset.close();
			} catch (IOException e) {
				// Nothing is left to do with it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
