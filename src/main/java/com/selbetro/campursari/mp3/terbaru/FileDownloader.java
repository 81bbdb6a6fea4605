/*
 * Downloads a URL into a file on the service's single worker thread and reports progress and
 * outcome through local broadcasts. A request intent carries the source URI, the target path and
 * optional flags. onHandleIntent first checks for an earlier cancel and for an existing target.
 * download then streams the body into a ".part" file, which is renamed into place only on success.
 * Cancels come as ACTION_CANCEL intents, which onStartCommand records on the main thread in a
 * static set that the running download loop checks between reads.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file for AudioCacheService over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR, echoing the request's cache file name.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.selbetro.campursari.mp3.terbaru.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String EXTRA = PREFIX + "extra.";

	/** The URIs whose download was cancelled before or while it ran. */
	private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel reaches the download in progress, which onHandleIntent is busy with.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		// The cancel intent is still queued; onHandleIntent later drops it without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, or a cancel that already took effect in onStartCommand, leaves no work.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A cancel that arrived before this request reached the worker ends it here, without
		// opening a connection.
		if (cancelled.remove(fromUri)) {
			send(reply(intent, "CANCELLED"));
			return;
		}
		File target = new File(toPath);
		// An existing target counts as done unless OVERWRITE is set; no DOWNLOADING report
		// precedes this DOWNLOADED.
		if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(reply(intent, "DOWNLOADED"));
			return;
		}
		send(reply(intent, "DOWNLOADING"));
		// A sibling ".part" file keeps an unfinished download away from toPath, where the
		// existence check above would take it for a complete file.
		File partial = new File(toPath + ".part");
		try {
			if (download(intent, fromUri, partial)) {
				// A failed rename is turned into an IOException, so it gets the same cleanup and
				// ERROR report as a failed transfer.
				if (!partial.renameTo(target)) {
					throw new IOException("Unable to move the download to " + toPath);
				}
				send(reply(intent, "DOWNLOADED"));
			} else {
				// download has already closed its streams when it returns false, so the partial
				// file can be removed here.
				partial.delete();
				send(reply(intent, "CANCELLED"));
			}
		} catch (IOException e) {
			partial.delete();
			// The exception's message becomes ERROR_MESSAGE and may be null.
			send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}

	/**
	 * Fetches the URI into the file, with PROGRESS reports.
	 *
	 * @return false when the download was cancelled
	 */
	private boolean download(Intent request, String fromUri, File partial) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		// Connecting and each read may wait up to 15 seconds; a longer stall surfaces as an
		// IOException and an ERROR report.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		try {
			// Any code but 200 fails the request, including a redirect that HttpURLConnection does
			// not follow on its own, such as one that switches protocol.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Compares only the lowercased media type without parameters: "Audio/MPEG; charset=x"
			// becomes "audio/mpeg", so list entries must be lowercase. A missing Content-Type or
			// list skips the check.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type + " for " + fromUri);
			}
			// -1 when the server sends no usable length; it is passed unchanged as TOTAL_BYTES, so
			// receivers must allow for it.
			long total = connection.getContentLength();
			// The result of mkdirs is ignored; a folder that can't be made shows up as an
			// IOException when the output stream opens.
			partial.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[16384];
				long done = 0;
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					// Checked once per read, before writing, so a cancel stops the transfer within
					// one buffer. Returning here still runs both finally blocks.
					if (cancelled.remove(fromUri)) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					// One report per read of at most 16384 bytes, carrying the running count: a
					// 1,048,576-byte body gives at least 64 reports, with PROGRESS_BYTES 16384,
					// 32768 and so on.
					send(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	/** A report on the request, carrying its URI, path, cache file name and autoplay extras. */
	private Intent reply(Intent request, String event) {
		// The action is BROADCAST plus the event name. Copying the request's extras lets a
		// receiver match the report to its request and carry out any autoplay.
		Intent intent = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
			intent.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
		}
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// Copied only when present, so hasExtra on the reply answers the same as on the request.
		if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", request.<Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
