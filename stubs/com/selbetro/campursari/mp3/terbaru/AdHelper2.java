package com.selbetro.campursari.mp3.terbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, and hides the ad container so that it takes no room.
 */
public class AdHelper2 {

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}
}
