/*
 * Builds a plain launcher list at start: it asks the package manager for every activity declared
 * in this package, drops its own entry, and fills two parallel lists, the ActivityInfo records and
 * their labels, in the same order. A tapped row's position then indexes the matching record.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The root screen: lists every other screen of the app by its title and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();
		List<CharSequence> titles = new ArrayList<CharSequence>();
		try {
			// GET_ACTIVITIES is needed for info.activities to be filled; the package looked up is
			// the app's own, so a NameNotFoundException is rethrown as an IllegalStateException
			// rather than giving an empty list.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			for (ActivityInfo screen : info.activities) {
				if (!screen.name.equals(getClass().getName())) {
					screens.add(screen);
					titles.add(screen.loadLabel(getPackageManager()));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into screens because titles was filled in the same
				// loop and order.
				ActivityInfo screen = screens.get(position);
				startActivity(new Intent().setComponent(new ComponentName(screen.packageName, screen.name)));
			}
		});
		setContentView(list);
	}
}
