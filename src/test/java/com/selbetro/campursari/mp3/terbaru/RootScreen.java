package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;

/** Opens a screen as the user does: from the root screen's list, by its title. */
final class RootScreen {

	static <T extends Activity> T open(Class<T> screen, String title) {
		Activity000 root = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(title)) {
				position = i;
			}
		}
		assertTrue("the root screen lists " + title, position >= 0);
		list.performItemClick(null, position, position);
		Intent started = shadowOf(root).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

}
