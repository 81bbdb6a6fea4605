/*
 * Checks that binding a CustomCheckboxPreference to a row lets the row's title wrap: the title
 * view starts in single-line mode, and after onBindViewHolder it must no longer be single-line.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertFalse;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

	@Test
	public void titleWrapsOverLines() {
		Activity000 context = Robolectric.setupActivity(Activity000.class);
		// The platform's simple_list_item_1 row gives a ready TextView; giving it the id
		// android.R.id.title makes it the view this test expects the binding to reach.
		View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		title.setId(android.R.id.title);
		// Forcing single-line first means the assertion passes only if onBindViewHolder changed
		// it.
		title.setSingleLine(true);
		new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertFalse(title.isSingleLine());
	}
}
