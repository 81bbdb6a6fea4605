/*
 * Hands out rising ints from one atomic counter, so concurrent callers never share a code;
 * counting restarts at 1000 in each new process.
 */
package com.selbetro.campursari.mp3.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so that none replaces another's extras.
 */
public class IdGenerator {

	/** Starts above the request codes the app fixes elsewhere. */
	private static final AtomicInteger next = new AtomicInteger(1000);

	public static int next() {
		return next.getAndIncrement();
	}
}
