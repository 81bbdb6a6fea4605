/*
 * Holds the lifecycle shared by the screens. onCreate asks the subclass for its layout, then shows
 * or hides the action bar. onPostCreate runs after the subclass's own onCreate: it hands over the
 * theme's toolbar colours and queues the ad load one message later. onOptionsItemSelected turns
 * the Home button into navigation to the first parent class that resolves. Subclasses answer the
 * abstract questions about parents, toolbar and titles, and NavigationHelper turns parent names
 * into classes.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: builds the content view, titles the action bar, offers Up to the parent
 * screen named in getParentClassNamesArray(), and hands the action bar's colours and the delayed ad
 * load to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Looks up the parent screens of an activity.
	 */
	public static class NavigationHelper {

		/**
		 * True when the activity names a parent screen class that exists and is not itself.
		 */
		public boolean isReachable(Activity activity, String theme) {
			return findParentClass(activity) != null;
		}

		/**
		 * Walks the names in order and returns the first that loads, is an Activity and is not the
		 * caller's own class; a caller that is not an AndromoActivity, or a list with no such
		 * name, gives null. For example, names {"a.Missing", "a.Home"} where only a.Home loads
		 * give a.Home.
		 */
		static Class<?> findParentClass(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					Class<?> parent = Class.forName(name);
					if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// A name that is not in the build is skipped.
				}
			}
			return null;
		}
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The Up arrow is shown only when the subclass says its parent is reachable, and
				// onOptionsItemSelected checks that again before it navigates.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own onCreate has finished here, so its views are in place.
		TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int background = colors.getColor(0, 0);
		colors.recycle();
		// -1 is opaque white as an ARGB int; it is kept when no toolbar_theme resource is found,
		// which getThemeResId reports as 0.
		int text = -1;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			text = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		onToolbarSwatchReady(background, text);
		// Posting puts the ad load after the message the main thread is running now; isFinishing
		// skips it for a screen that is already closing.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	/**
	 * Called with the action bar's background and text colours once the screen is created.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/**
	 * Called once after the screen is created, to fill its ad container.
	 */
	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent parent = new Intent(this, NavigationHelper.findParentClass(this));
			// CLEAR_TOP with SINGLE_TOP reuses a parent already on the back stack and drops the
			// screens above it, instead of stacking a new copy; finish() then closes this screen
			// as well.
			parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(parent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
