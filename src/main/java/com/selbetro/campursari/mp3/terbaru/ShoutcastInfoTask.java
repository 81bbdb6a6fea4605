/*
 * Takes one stream URL, fetches the server's 7.html page from the same host and port, and turns
 * the page text into a LoadedItem with LoadedItem.parseStatusPage. A failure calls onError from
 * doInBackground and then still delivers an empty item through onPostExecute, so the listener sees
 * both.
 */
package com.selbetro.campursari.mp3.terbaru;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's 7.html status page.
 */
public class ShoutcastInfoTask extends MetadataTask<String, LoadedItem> {

	/** The status page could not be fetched. */
	static final int ERROR_UNREACHABLE = -1;
	/** The status page holds no status. */
	static final int ERROR_UNPARSABLE = -3;

	/**
	 * Gets the status on the main thread, LoadedItem.empty() when there is none. Before that, a
	 * failed fetch calls onError with the stream's URL, from the worker thread.
	 */
	public interface Listener {
		void onMetadataLoaded(LoadedItem item);

		void onError(String url, int code);
	}

	private final Listener listener;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadedItem doInBackground(String... urls) {
		String page;
		try {
			// The absolute path replaces the stream's own path, so a stream at /live on port 8000
			// is asked for /7.html on port 8000.
			page = fetch(new URL(new URL(urls[0]), "/7.html"));
		} catch (IOException e) {
			// A malformed URL is an IOException too, so it reports ERROR_UNREACHABLE.
			return fail(urls[0], ERROR_UNREACHABLE);
		}
		LoadedItem item = LoadedItem.parseStatusPage(page);
		return item != null ? item : fail(urls[0], ERROR_UNPARSABLE);
	}

	private LoadedItem fail(String url, int code) {
		// Once the task is cancelled the error call is skipped, but the empty item is still
		// returned.
		if (!isCancelled()) {
			listener.onError(url, code);
		}
		return LoadedItem.empty();
	}

	private static String fetch(URL statusPage) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// The status page is served to browsers only.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			// Any status but 200 becomes an IOException and so ERROR_UNREACHABLE.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + statusPage);
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// Line breaks are dropped, so the parser gets the whole page as one line.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				page.append(line);
			}
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(LoadedItem item) {
		listener.onMetadataLoaded(item);
	}
}
