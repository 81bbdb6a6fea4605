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

/**
 * Stand-in for the servers the app fetches from: an HTTP server on 127.0.0.1 serving the files of a
 * folder (stubs/www: the remote audio files, the M3U playlist of the expandable entries, and a web
 * page that stands where a download link leads to a page instead of audio).
 *
 * Start: java -cp target/classes stubserver.StubServer [folder] [port], by default stubs/www and 8765.
 */
public class StubServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8765;

	private final File root;
	private HttpServer server;

	public StubServer(File root) {
		this.root = root;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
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
