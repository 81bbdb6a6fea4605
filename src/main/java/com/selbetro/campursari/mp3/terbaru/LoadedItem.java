/*
 * Holds a stream server's listener counts, bitrate and current title, filled by parseStatusPage
 * from the comma-separated text of its status page. A page that can't be used gives null rather
 * than a partial item.
 */
package com.selbetro.campursari.mp3.terbaru;

/**
 * The status of a live stream's server, as its 7.html status page gives it.
 */
public class LoadedItem {

	/**
	 * Shared and mutable, so writing to its public fields would change what every caller of
	 * empty() sees.
	 */
	private static final LoadedItem EMPTY = new LoadedItem();

	/** 1 while the stream's source is up, 0 while it is down. */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	private String songTitle = "";

	/**
	 * The shared value that stands for no status.
	 */
	public static LoadedItem empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a status page: seven comma-separated values in its body, currentlisteners,
	 * streamstatus, peaklisteners, maxlisteners, uniquelisteners, bitrate and songtitle, the last of
	 * which may itself hold commas.
	 *
	 * @return null when the page doesn't hold them
	 */
	static LoadedItem parseStatusPage(String page) {
		// Tags are stripped first. The limit of 7 keeps every comma after the sixth inside the
		// title: "5,1,9,100,7,128,A - B, Live" gives the title "A - B, Live".
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// An error page or an empty body has fewer than seven fields, so it means no status.
		if (values.length < 7) {
			return null;
		}
		LoadedItem item = new LoadedItem();
		try {
			item.currentListeners = Integer.parseInt(values[0].trim());
			// The second value is streamstatus, not a listener count; the order follows the page,
			// not the field declarations.
			item.streamStatus = Integer.parseInt(values[1].trim());
			item.peakListeners = Integer.parseInt(values[2].trim());
			item.maxListeners = Integer.parseInt(values[3].trim());
			item.uniqueListeners = Integer.parseInt(values[4].trim());
			item.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			// One non-numeric value among the first six discards the whole page.
			return null;
		}
		item.songTitle = values[6].trim();
		return item;
	}
}
