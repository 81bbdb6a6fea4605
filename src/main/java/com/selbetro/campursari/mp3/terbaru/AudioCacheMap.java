/*
 * Tracks a CacheItem per source URI, holding its download state, file path, size and position. The
 * items sit in a synchronized LinkedHashMap whose order is also the eviction order. Status changes
 * go through setItemStatus, which notifies statusCallback. setItemFlag marks downloads and evicts
 * the oldest past size, reporting through deleteCallback. save and load round-trip the map as one
 * JSON object in the app's private files, and mergeCache joins two indexes.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem per source URI. Downloaded files go to the app's folder on
 * the external storage. The index is written as one JSON object, keyed by URI.
 */
public class AudioCacheMap {

	/** Tells whether a cached file was deleted. */
	public interface DeleteCallback {
		void onDeleteResult(String fromUri, String toPath, boolean result);
	}

	/**
	 * With size 0, setItemFlag on this shared map evicts every downloaded item at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String FOLDER = "Android/data/com.selbetro.campursari.mp3.terbaru/files/audio_cache";

	volatile DeleteCallback deleteCallback;
	volatile StatusCallback statusCallback;

	/** The items in the order they were last downloaded, the latest last. */
	private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());
	private final int size;

	/**
	 * @param size how many downloaded items the cache keeps at most
	 */
	public AudioCacheMap(int size, DeleteCallback deleteCallback) {
		this.size = size;
		this.deleteCallback = deleteCallback;
	}

	public boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the item's file was downloaded and not deleted since.
	 */
	public boolean isInCache(String key) {
		return hasItem(key) && items.get(key).downloaded;
	}

	/**
	 * The live record of the item, or CacheItem.empty() for an unknown key.
	 */
	public CacheItem getCacheItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Creates and inserts a blank CacheItem the first time a key is touched, so every setter works
	 * on unknown keys; new keys join at the end of the order.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setItemStatus(String key, CacheItem.CacheState state) {
		itemFor(key).state = state;
		// The callback is read once into a local, so a change to the volatile field between the
		// null check and the call cannot cause a NullPointerException.
		StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, state);
		}
	}

	public void setItemStatus(String key, int position, CacheItem.CacheState state) {
		itemFor(key).position = position;
		setItemStatus(key, state);
	}

	/**
	 * Past the cache's size, the file of the item downloaded longest ago is deleted, that item is
	 * no longer downloaded, and the delete callback reports the result.
	 */
	public void setItemFlag(String key, boolean downloaded) {
		CacheItem item = itemFor(key);
		item.downloaded = downloaded;
		if (!downloaded) {
			return;
		}
		// Moving the key to the end marks it as the most recent. The remove, the put and the scan
		// of downloaded keys all run under the map's lock, so the order stays consistent while
		// they run.
		List<String> downloadedKeys = new ArrayList<String>();
		synchronized (items) {
			items.remove(key);
			items.put(key, item);
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (entry.getValue().downloaded) {
					downloadedKeys.add(entry.getKey());
				}
			}
		}
		// The first downloadedKeys.size() - size keys, the oldest, are evicted: with size 3 and 5
		// downloaded items the first 2 go. Math.max keeps the count at 0 when fewer than size are
		// downloaded, and the key just flagged is last, so it is never among them unless size is
		// 0.
		for (String oldest : downloadedKeys.subList(0, Math.max(0, downloadedKeys.size() - size))) {
			CacheItem dropped = items.get(oldest);
			dropped.downloaded = false;
			// File.delete returns false rather than throwing when the file is missing, and that
			// result is what the callback receives.
			boolean deleted = new File(dropped.fileName).delete();
			DeleteCallback callback = deleteCallback;
			if (callback != null) {
				callback.onDeleteResult(oldest, dropped.fileName, deleted);
			}
		}
	}

	public void setItemContentSize(String key, int contentSize) {
		itemFor(key).contentSize = contentSize;
	}

	public void setItemFilePath(String key, String path) {
		itemFor(key).fileName = path;
	}

	public CacheItem.CacheState getStatusAt(String key) {
		return getCacheItem(key).state;
	}

	/** The folder of the downloaded files. */
	public String getPath() {
		return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath();
	}

	/**
	 * A file path in the cache folder for the URI: its last segment, after a hash of the whole URI
	 * so that equal names from different places don't meet.
	 */
	public String generateFilePath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getPath(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * The file path of an item given by its URI or by its file name; a name outside the index is
	 * taken as a file of the cache folder.
	 */
	public String getFilePath(String keyOrName) {
		// A recorded non-empty fileName wins. Otherwise null or empty input gives an empty string,
		// an absolute path comes back as it is, and a relative name is resolved inside getPath().
		if (hasItem(keyOrName) && items.get(keyOrName).fileName.length() > 0) {
			return items.get(keyOrName).fileName;
		}
		if (keyOrName == null || keyOrName.length() == 0 || new File(keyOrName).isAbsolute()) {
			return keyOrName != null ? keyOrName : "";
		}
		return new File(getPath(), keyOrName).getAbsolutePath();
	}

	/**
	 * Where the item's file is or would be saved.
	 */
	public String getSavePath(String key) {
		String path = hasItem(key) ? items.get(key).fileName : "";
		return path.length() > 0 ? path : generateFilePath(key);
	}

	/**
	 * Takes in the items of the other map; on a key both hold, this map's record stays.
	 */
	public void mergeCache(AudioCacheMap other) {
		// Iterating a synchronizedMap's entrySet needs its lock held by hand, hence the block on
		// other.items. The records are put in as they are, so both maps then hold the same
		// CacheItem objects.
		synchronized (other.items) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/** Writes the index to a file of the app's files folder. */
	void save(Context context, String filename) throws IOException {
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			JSONObject json = new JSONObject();
			synchronized (items) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					// Each record keeps the five fields that load reads back, with the state
					// stored by its enum name.
					json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
							.put("downloaded", item.downloaded).put("contentSize", item.contentSize).put("position", item.position));
				}
			}
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			writer.write(json.toString());
			writer.flush();
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads an index from a file of the app's files folder.
	 *
	 * @throws FileNotFoundException when there is no such file
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		try {
			// Dropping the line breaks does no harm here, because the JSON writer escapes any
			// breaks inside string values.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line);
			}
		} finally {
			reader.close();
		}
		// The loaded map takes the service's default size and no delete callback, since the file
		// holds no size of its own.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			JSONObject json = new JSONObject(text.toString());
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject record = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(record.getString("state"));
				item.fileName = record.getString("fileName");
				item.downloaded = record.getBoolean("downloaded");
				item.contentSize = record.getInt("contentSize");
				item.position = record.getInt("position");
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable cache index", e);
		}
		return map;
	}
}
