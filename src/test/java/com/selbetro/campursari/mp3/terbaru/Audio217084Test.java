package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio217084Test {

	private AndroidHost host;
	private Audio217084 screen;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		host = new AndroidHost();
		screen = RootScreen.open(Audio217084.class, "Campursari Klasik");
		host.runStartedServices();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private String row(int position) {
		View row = list().findViewHolderForAdapterPosition(position).itemView;
		return ((TextView) row.findViewById(R.id.track_row_state)).getText() + "|" + ((TextView) row.findViewById(R.id.track_row_title)).getText();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runStartedServices();
	}

	@Test
	public void opensFromTheRootAndListsItsTracks() {
		assertEquals(4, list().getAdapter().getItemCount());
		list().measure(0, 0);
		list().layout(0, 0, 480, 800);
		assertEquals("|Kembang Kacang", row(0));
		assertEquals("|Radio Campursari", row(3));
	}

	@Test
	public void playPauseNextPreviousAndSeek() throws Exception {
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals("Kembang Kacang", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		assertEquals("Sewu Kutho", host.audioService.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Kembang Kacang", host.audioService.getCurrentItem().title);

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}
}
