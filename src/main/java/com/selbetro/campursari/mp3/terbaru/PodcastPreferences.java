/*
 * Returns a fixed player type whatever context is passed, so no stored setting is read.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.Context;

/**
 * The user's player settings.
 */
public class PodcastPreferences {

	/**
	 * The player type; streaming is the only one the app has.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
