package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app fetches from: an HTTP server on 127.0.0.1 serving the files of a
 * folder (stubs/www: the remote audio files, the M3U playlist of the expandable entries, and a web
 * page that stands where a download link leads to a page instead of audio), and a live stream at
 * /live with its status page /7.html, whose listener counts are the stream's open connections.
 *
 * Start: java -cp target/classes stubserver.StubServer [folder] [port], by default stubs/www and 8765.
 */
public class StubServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8765;

	/** The stream: 8 kHz, 8-bit mono samples, so 64 kbit/s. */
	static final int BITRATE = 64;
	static final int MAX_LISTENERS = 32;
	static final String SONG_TITLE = "Radio Campursari - Langgam Jawa";

	private final File root;
	private HttpServer server;
	private final Object listeners = new Object();
	private final Map<String, Integer> openStreams = new HashMap<String, Integer>();
	private int currentListeners;
	private int peakListeners;

	public StubServer(File root) {
		this.root = root;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.createContext("/live", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				stream(exchange);
			}
		});
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				statusPage(exchange);
			}
		});
		// A stream holds its thread while a listener stays.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		try {
			Files.copy(file.toPath(), out);
		} finally {
			out.close();
		}
	}

	/** Sends a tone for as long as the listener stays connected. */
	private void stream(HttpExchange exchange) throws IOException {
		String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (listeners) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			Integer open = openStreams.get(listener);
			openStreams.put(listener, open == null ? 1 : open + 1);
		}
		byte[] second = new byte[BITRATE * 1000 / 8];
		for (int i = 0; i < second.length; i++) {
			second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / second.length));
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/basic");
		exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE));
		OutputStream out = exchange.getResponseBody();
		try {
			exchange.sendResponseHeaders(200, 0);
			while (true) {
				out.write(second);
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left.
		} finally {
			synchronized (listeners) {
				currentListeners--;
				int open = openStreams.get(listener) - 1;
				if (open == 0) {
					openStreams.remove(listener);
				} else {
					openStreams.put(listener, open);
				}
			}
			exchange.close();
		}
	}

	/**
	 * The status line: currentlisteners, streamstatus, peaklisteners, maxlisteners,
	 * uniquelisteners (the listening hosts), bitrate, songtitle.
	 */
	private void statusPage(HttpExchange exchange) throws IOException {
		String status;
		synchronized (listeners) {
			// streamstatus is always 1 here, while a SHOUTCAST server reports 0 in that field when
			// no source feeds the stream.
			status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + openStreams.size() + ","
					+ BITRATE + "," + SONG_TITLE;
		}
		byte[] page = ("<html><body>" + status + "</body></html>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		OutputStream out = exchange.getResponseBody();
		out.write(page);
		out.close();
	}

	private static String contentType(String name) {
		if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		if (name.endsWith(".html")) {
			return "text/html";
		}
		if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		}
		return "application/octet-stream";
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "stubs/www"));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		server.start(port);
		System.out.println("Serving " + server.root + " on http://127.0.0.1:" + port + "/");
	}
}
