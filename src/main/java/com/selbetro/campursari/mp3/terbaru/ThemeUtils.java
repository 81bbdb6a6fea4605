/*
 * Reads colours by theme attribute and returns 0 when the attribute is unset. getThemeValue first
 * wraps the context with the given style, so colorPrimary comes from that style. Two pure
 * functions pick a readable text colour and average two colours.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from the toolbar theme it names.
 */
public class ThemeUtils {

	/**
	 * The style resource id a theme attribute points at, or 0 when the attribute is unset.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int styleId) {
		return new ContextThemeWrapper(context, styleId);
	}

	/**
	 * The primary text colour of the context's theme.
	 */
	public static int getPrimaryTextColor(Context themed) {
		return getThemeColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The secondary text colour of the context's theme, or the primary colour when the theme has
	 * none.
	 */
	public static int getSecondaryTextColor(Context themed, int primaryColor) {
		int secondary = getThemeColor(themed, android.R.attr.textColorSecondary);
		// A secondary colour of 0, fully transparent black, is treated as unset too.
		return secondary != 0 ? secondary : primaryColor;
	}

	/**
	 * The base colour of a style: its colorPrimary, the toolbar's background.
	 */
	public static int getThemeValue(Context context, int styleId) {
		return getThemeColor(getThemedContext(context, styleId), R.attr.colorPrimary);
	}

	/**
	 * Black or white, whichever reads better on the colour.
	 */
	public static int getContrastColor(int color) {
		// The weights add up to 1, so luminance runs from 0 to 255 and alpha is ignored. Yellow
		// (255, 255, 0) scores about 226 and gets black; blue (0, 0, 255) scores about 29 and gets
		// white.
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 160 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The colour halfway between the two.
	 */
	public static int blendColors(int base, int active) {
		// Integer division rounds down and the result is always opaque: 255 and 0 in a channel
		// give 127.
		return Color.rgb((Color.red(base) + Color.red(active)) / 2, (Color.green(base) + Color.green(active)) / 2,
				(Color.blue(base) + Color.blue(active)) / 2);
	}

	/**
	 * The colour of a theme attribute, or 0 when it is unset.
	 */
	public static int getThemeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, 0);
		} finally {
			// Recycled in finally, so the array is returned even when getColor throws.
			values.recycle();
		}
	}
}
