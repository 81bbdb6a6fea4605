/*
 * Holds a screen's tracks, with a current position that AudioService moves and modes that decide
 * how it moves. PlaylistBuilder gathers tracks from resource arrays, or expands remote M3U entries
 * on a worker thread, before build creates the Playlist. Loader stores a playlist in the app's
 * files as a timestamp line plus a JSON body and reads it back through open and then read. The
 * track list is a synchronized list whose compound reads lock it, while the current index is
 * guarded by the Playlist's own monitor.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, shared by a screen and AudioService.
 *
 * A screen's four track arrays (files, titles, descriptions, types) describe its entries. Each type is
 * a word of AudioItem.Type: "asset" (a file under the playlist's folder in the assets), "remote" (a
 * file URL), "live" (a stream URL) or "playlist" (the URL of a remote M3U playlist, whose tracks
 * PlaylistBuilder.addTracks fetches and puts in the entry's place).
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL: the user moved on. COMPLETED: the track ended, so the repeat mode decides. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	/** The assets folder of the asset tracks. */
	public String folder;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	// Descriptive fields that the PlaylistManagers carry from a playlist to its expansion.
	public String title, description, libraryId, playlistFile, streamFile, baseUrl, source, mediaType,
			order, author, version, thumbnail, artwork, info, creator, notes;
	public int trackIndex, trackPosition;
	public long created;
	public List<AudioItem> tracks;

	/**
	 * -1 means no current item, and getCurrentItem then gives null. setCurrentIndex doesn't check
	 * the range, so any stored value is possible.
	 */
	private int currentIndex = -1;

	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		name = builder.name;
		// The assets folder of asset tracks is the playlist's name.
		folder = builder.name;
		repeatMode = builder.repeatMode;
		shuffleMode = builder.shuffleMode;
		// Copied, so later changes to the builder's list don't reach this playlist. Wrapped, so
		// single calls lock; iteration still needs synchronized (tracks).
		tracks = Collections.synchronizedList(new ArrayList<AudioItem>(builder.tracks));
		title = builder.title;
		description = builder.description;
		libraryId = builder.libraryId;
		playlistFile = builder.playlistFile;
		streamFile = builder.streamFile;
		baseUrl = builder.baseUrl;
		source = builder.source;
		mediaType = builder.mediaType;
		order = builder.order;
		author = builder.author;
		version = builder.version;
		thumbnail = builder.thumbnail;
		artwork = builder.artwork;
		info = builder.info;
		creator = builder.creator;
		notes = builder.notes;
		trackIndex = builder.trackIndex;
		trackPosition = builder.trackPosition;
		created = builder.created;
	}

	/**
	 * True when a screen's track types name an entry that must be fetched ("playlist").
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		// Stops at the first "playlist" type; an empty array gives false.
		for (String type : context.getResources().getStringArray(typesArrayId)) {
			if (AudioItem.Type.fromWord(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen syncs its playlist with the service's. A Playlist needs no setup of its
	 * own, so there is nothing to do.
	 */
	public static void ensureInitialized() {
	}

	public int size() {
		return tracks.size();
	}

	/**
	 * The item at the index, or null when the index is outside the list.
	 */
	public AudioItem getItem(int index) {
		// Locking the list makes the bounds check and get one step, so a concurrent removal can't
		// make get throw between them.
		synchronized (tracks) {
			return isValidIndex(index) ? tracks.get(index) : null;
		}
	}

	public boolean isValidIndex(int index) {
		// Takes no lock itself; a caller that needs the answer to stay true holds the tracks lock,
		// as getItem does.
		return index >= 0 && index < tracks.size();
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		// The index and the item are read under different locks, so the index can change in
		// between; the result is the item at the index that was read.
		return getItem(getCurrentIndex());
	}

	public int indexOf(AudioItem item) {
		synchronized (tracks) {
			for (int i = 0; i < tracks.size(); i++) {
				// isSameTrack decides, so with duplicate tracks the first equal one is found.
				if (tracks.get(i).isSameTrack(item)) {
					return i;
				}
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		synchronized (tracks) {
			for (int i = 0; i < tracks.size(); i++) {
				// A null argument matches nothing and gives -1.
				if (tracks.get(i).uri.equals(uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The uri of the item at the index, or null when there is none.
	 */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isCurrentIndex(int index) {
		return index == getCurrentIndex();
	}

	/**
	 * The same instance.
	 */
	public boolean matches(Object other) {
		// Identity only; isSamePlaylist is the check that accepts another instance of the same
		// list.
		return this == other;
	}

	/**
	 * The same tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		// A size difference ends the check before any item is compared.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!getItem(i).isSameTrack(other.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same list, even as another instance: the same id.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even against the same instance.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the previous item, from the first to the last.
	 */
	public synchronized void previous() {
		if (!tracks.isEmpty()) {
			// From 0, or from -1 when nothing is current, this lands on the last index: with 5
			// tracks, 0 becomes 4 and 3 becomes 2.
			currentIndex = currentIndex <= 0 ? tracks.size() - 1 : currentIndex - 1;
		}
	}

	/**
	 * Moves to the next item. A manual move wraps from the last to the first. At the end of a track
	 * the repeat mode decides: ONE_TRACK stays, ALL_TRACKS wraps and OFF stops at the last item.
	 *
	 * @return false when there is no item to play next
	 */
	public synchronized boolean next(AdvanceReason reason) {
		if (tracks.isEmpty()) {
			return false;
		}
		// The index stays, and true tells the caller to replay the track. A MANUAL advance skips
		// this and moves on even in ONE_TRACK mode.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// With 5 tracks at index 4, COMPLETED with OFF returns false and keeps 4, while MANUAL or
		// ALL_TRACKS wraps to 0. At -1 the else branch moves to 0.
		if (currentIndex >= tracks.size() - 1) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			currentIndex = 0;
		} else {
			currentIndex++;
		}
		return true;
	}

	/**
	 * Puts the items in a new random order; the current item stays current.
	 */
	public synchronized void shuffle() {
		// Taken before the reorder; indexOf then finds where that track landed. If nothing was
		// current, the index is left unchanged.
		AudioItem current = getCurrentItem();
		Collections.shuffle(tracks);
		if (current != null) {
			currentIndex = indexOf(current);
		}
	}

	/**
	 * Builds a Playlist from a screen's track arrays.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title, description, libraryId, playlistFile, streamFile, baseUrl, source, mediaType,
				order, author, version, thumbnail, artwork, info, creator, notes;
		public int trackIndex, trackPosition;
		public long created;
		public List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * pending stays true until addTracks or build runs, and running is true only while
		 * addTracks loops. cancelled or failed makes build return null. They are volatile because
		 * cancel comes from a thread other than the one running addTracks.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		/**
		 * Leaves id and name null, so a playlist built from this never matches another through
		 * isSamePlaylist.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the entries of the four arrays at once; an expandable entry is left out, as its tracks
		 * have to be fetched by addTracks.
		 */
		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			// All four arrays are indexed by the files' positions, so each must be at least as
			// long as files or an ArrayIndexOutOfBoundsException follows.
			for (int i = 0; i < files.length; i++) {
				AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
				// A "playlist" entry is dropped; screens whose types include one need addTracks,
				// as isExpandable tells.
				if (type != AudioItem.Type.PLAYLIST) {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			return this;
		}

		/**
		 * Adds the entries of the four arrays, fetching each expandable entry and putting its tracks
		 * in its place. Runs on a worker thread; stops when cancelled, and fails when an entry can't
		 * be fetched.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			try {
				// cancelled is checked before each entry, so a cancel takes effect between
				// entries; tracks added before it remain, but build returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
					if (type != AudioItem.Type.PLAYLIST) {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
						continue;
					}
					try {
						// The fetched tracks go where the entry stood, in file order; an empty
						// remote playlist adds nothing.
						tracks.addAll(fetchTracks(files[i], descriptions[i]));
					} catch (IOException e) {
						// The first failed fetch ends the loop. The tracks gathered so far remain,
						// but build returns null.
						failed = true;
						return this;
					}
				}
			} finally {
				// Cleared on every exit, including the early return and unchecked exceptions.
				running = false;
			}
			return this;
		}

		/**
		 * Reads an M3U playlist: each line that is not a comment is a track URL, titled by the
		 * "#EXTINF:seconds,title" line before it, else by its file name.
		 */
		private List<AudioItem> fetchTracks(String url, String description) throws IOException {
			List<AudioItem> fetched = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			// Connecting and reading may each wait up to 10 seconds.
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				// The body is decoded as UTF-8, whatever charset the server declares.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				// A cancel also stops reading partway through a file; the tracks read so far are
				// returned, and build then gives null.
				for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
					line = line.trim();
					// Only an EXTINF line with a comma after its first character sets a title:
					// "#EXTINF:120,Song" gives "Song".
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						// Relative lines resolve against the playlist's own URL: "b/c.mp3" in
						// ".../list/a.m3u" becomes ".../list/b/c.mp3". A malformed line throws
						// MalformedURLException, an IOException, which fails the whole entry.
						String trackUrl = new URL(new URL(url), line).toString();
						if (title == null) {
							// Without an EXTINF title, everything after the last '/' is used,
							// still URL-encoded.
							title = trackUrl.substring(trackUrl.lastIndexOf('/') + 1);
						}
						fetched.add(new AudioItem(trackUrl, title, description, AudioItem.Type.REMOTE));
						// Reset, so a title applies only to the next URL line.
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			return fetched;
		}

		/**
		 * The playlist, or null when an entry could not be fetched or the build was cancelled.
		 */
		public Playlist build() {
			// Cleared here too, so a builder filled only by fromResources stops reporting pending
			// once it is built.
			pending = false;
			// Checked at build time, so a cancel after addTracks finished still gives null.
			if (cancelled || failed) {
				return null;
			}
			return new Playlist(this);
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Saves a playlist to a file of the app's files folder, and reads it back. The file's first line
	 * is a header with the time it was saved, so that open() tells a stale file before the body is
	 * read.
	 */
	public static class Loader {

		public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * read polls this between lines, so another thread cancels a load by setting it to
		 * CANCELLED.
		 */
		volatile LoadState state = LoadState.IDLE;
		/** When the opened file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Set by open and closed by read or by a failed header, so each read needs a successful
		 * open before it.
		 */
		private BufferedReader reader;

		public Loader() {
			this(null);
		}

		public Loader(Playlist playlist) {
			// Only save uses the playlist; a loader made for reading can hold null.
			this.playlist = playlist;
		}

		/**
		 * Opens the file and reads its header.
		 */
		public void open(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			InputStream in;
			try {
				in = context.openFileInput(filename);
			} catch (FileNotFoundException e) {
				// A missing file marks the loader FAILED and the exception is rethrown, so the
				// caller sees both.
				state = LoadState.FAILED;
				throw e;
			}
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				// An empty file gives a null line. The NullPointerException catch covers that, and
				// malformed JSON is caught too; either way the reader is closed and the state
				// becomes FAILED.
				timestamp = new JSONObject(reader.readLine()).getLong("timestamp");
			} catch (JSONException | NullPointerException e) {
				fail();
				throw new IOException("No header in " + filename, e);
			}
		}

		/**
		 * Reads the body of the opened file.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				StringBuilder body = new StringBuilder();
				// Lines are joined without their breaks, which JSON doesn't need outside strings.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (state == LoadState.CANCELLED) {
						// The reader is still closed by finally, and the state stays CANCELLED.
						return null;
					}
					body.append(line);
				}
				Playlist loaded = fromJson(new JSONObject(body.toString()));
				state = LoadState.DONE;
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist", e);
			} finally {
				// Closed whatever the outcome, so open must run again before another read.
				reader.close();
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			// MODE_PRIVATE replaces any earlier file of the same name.
			Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
			try {
				out.write(new JSONObject().put("timestamp", System.currentTimeMillis()).toString());
				// The header sits alone on the first line, which is how open reads it back with a
				// single readLine.
				out.write('\n');
				out.write(toJson(playlist).toString());
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Playlist not saved", e);
			} finally {
				out.close();
			}
		}

		private void fail() throws IOException {
			state = LoadState.FAILED;
			reader.close();
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			// A synchronized list has to be locked while it is iterated, or a concurrent add could
			// throw ConcurrentModificationException.
			synchronized (playlist.tracks) {
				for (AudioItem item : playlist.tracks) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
			}
			// Only the id, name, modes, current index and each track's uri, title, description and
			// type are stored. The descriptive fields come back null, and folder comes back equal
			// to name.
			return new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
					.put("currentIndex", playlist.getCurrentIndex()).put("tracks", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// JSONObject.put drops a key whose value is null, so the null fallback turns an absent
			// id or name back into null rather than "".
			PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
			builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray items = json.getJSONArray("tracks");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				builder.tracks.add(new AudioItem(item.getString("uri"), item.getString("title"),
						item.getString("description"), AudioItem.Type.valueOf(item.getString("type"))));
			}
			// Never null here, since this builder is neither cancelled nor failed.
			Playlist playlist = builder.build();
			// Set without a range check; a saved -1 restores a playlist with no current item.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}
	}
}
