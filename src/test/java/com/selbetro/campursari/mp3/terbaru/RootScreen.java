/*
 * Drives screens the way a user or the system does: open finds a title in Activity000's list,
 * clicks it, checks which activity the click started and launches it; launch builds a screen from
 * any intent; recreate rebuilds one; closeAll tears all of them down. Every controller that launch
 * builds goes into one static list, which recreate searches and closeAll empties, so tests should
 * call closeAll when they finish.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Opens a screen as the user does: from the root screen's list, by its title. */
final class RootScreen {

	/**
	 * Static, so it outlives a single test until closeAll clears it; only launch adds to it.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	static <T extends Activity> T open(Class<T> screen, String title) {
		Activity000 root = Robolectric.setupActivity(Activity000.class);
		// This assumes Activity000's content view has a ListView as its first child; anything else
		// fails the cast.
		ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		int position = -1;
		// The loop does not break, so if a title appears twice the last match is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(title)) {
				position = i;
			}
		}
		assertTrue("the root screen lists " + title, position >= 0);
		list.performItemClick(null, position, position);
		// The click only records the intent, and this call consumes it; the activity is then built
		// from it by launch.
		Intent started = shadowOf(root).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return launch(screen, started);
	}

	/** Starts a screen with the intent, as another app or a notification does. */
	static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Rebuilds the screen from its saved state, as a rotation does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T recreate(T screen) {
		for (ActivityController<?> controller : opened) {
			if (controller.get() == screen) {
				// The same controller now holds the rebuilt instance, so a later recreate or
				// closeAll reaches it.
				return (T) controller.recreate().get();
			}
		}
		throw new IllegalArgumentException("not opened here: " + screen);
	}

	/**
	 * Closes the screens opened so far, as leaving them does; else their receivers outlive the
	 * test in the static LocalBroadcastManager.
	 */
	static void closeAll() {
		for (ActivityController<?> controller : opened) {
			// pause, stop and destroy in the order an activity leaves the screen, which
			// unregisters the receivers the screens registered.
			controller.pause().stop().destroy();
		}
		opened.clear();
	}

}
