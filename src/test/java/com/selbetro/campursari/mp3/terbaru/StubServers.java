/*
 * Keeps one StubServer serving stubs/www on DEFAULT_PORT for every test; start does nothing while
 * one runs, and stop frees the port so a later start binds again.
 */
package com.selbetro.campursari.mp3.terbaru;

import java.io.File;
import java.io.IOException;

import stubserver.StubServer;

/** Starts the stand-in server of stubs/ on loopback, once for the test run. */
final class StubServers {

	private static StubServer server;

	static synchronized void start() throws IOException {
		if (server == null) {
			server = new StubServer(new File("stubs/www"));
			server.start(StubServer.DEFAULT_PORT);
		}
	}

	static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
