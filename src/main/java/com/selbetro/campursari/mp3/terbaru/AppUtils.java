package com.selbetro.campursari.mp3.terbaru;

import android.content.Context;

/**
 * Small lookups in the app's own theme and resources.
 */
public class AppUtils {

	/**
	 * The primary colour of the app theme.
	 */
	public static int getThemeColor(Context context) {
		return ThemeUtils.getThemeColor(context, R.attr.colorPrimary);
	}
}
