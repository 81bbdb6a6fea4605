/*
 * Starts the stub servers and the AndroidHost before the launcher activity is set up, then prints
 * its title and visible texts. When an entry is asked for, it clicks that entry in the first list
 * under the content view and builds the activity its intent names. It then runs the services
 * queued so far and prints that screen. Printing walks visible views depth first, listing adapter
 * items, laid-out RecyclerView rows and non-empty texts.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen under Robolectric, the Android host here, and prints what it
 * shows. With -Dopen=<title> it then taps that entry and prints the screen it opens. The test
 * helpers stand for the rest of the system: AndroidHost binds and runs the screens' services, and
 * StubServers starts the stand-in server that the screens' remote tracks come from.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServers.start();
		// Made before any screen, so a screen's bindService already reaches the host's
		// AudioService.
		AndroidHost host = new AndroidHost();
		Activity000 root = Robolectric.setupActivity(Activity000.class);
		print(root);
		String open = System.getProperty("open", "");
		if (open.isEmpty()) {
			return;
		}
		// Assumes the launcher's content view holds an AbsListView as its first child; anything
		// else fails the cast.
		AbsListView list = (AbsListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches the item's toString exactly; the first match wins.
			if (list.getAdapter().getItem(i).toString().equals(open)) {
				list.performItemClick(null, i, i);
				// Under Robolectric the click only records the intent; building an activity from
				// it is what opens the screen.
				Intent started = shadowOf(root).getNextStartedActivity();
				Activity screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
				host.runStartedServices();
				print(screen);
				return;
			}
		}
		System.out.println("No entry titled \"" + open + "\"");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(Activity screen) {
		CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
				? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
		System.out.println("=== " + title + " (" + screen.getClass().getSimpleName() + ")");
		print(screen.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("- " + list.getAdapter().getItem(i));
			}
		} else if (view instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) view;
			// A RecyclerView makes rows only after measure and layout; rows that fall below 4000
			// pixels are never created or printed.
			list.measure(0, 0);
			list.layout(0, 0, 480, 4000);
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.print("- ");
				print(list.getChildAt(i));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
	}
}
