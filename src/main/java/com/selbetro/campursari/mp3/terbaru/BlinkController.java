/*
 * Repeats a task on the main looper every 500 ms. start posts the first tick one interval later.
 * Each tick runs the task and then reposts itself. stop clears the flag and removes any pending
 * tick, which ends the chain and lets a later start begin a new one.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped, to make a view blink.
 */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkController(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Reposting only after the task returns keeps ticks 500 ms apart, whatever the
				// task's own run time.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts blinking; a second start while blinking changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
