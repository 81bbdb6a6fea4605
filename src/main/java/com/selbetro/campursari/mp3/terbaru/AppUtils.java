/*
 * Resolves values from the app's theme and its package info, both through the given Context.
 */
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

	/**
	 * The app's name, which share texts name when a track has no title of its own.
	 */
	public static String getAppName(Context context, int themeColor) {
		// The label comes from the application's manifest entry and is loaded through the package
		// manager.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
