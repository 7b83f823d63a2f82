/*
 * Stand-in for the vendor's media server (http://media.vendor.example/), which serves the shared
 * templates and the library media (com.t4l.swing.library.MediaServer,
 * com.t4l.io.location.MediaServerLocation). That server can't be had, so this small HTTP server
 * serves the files of a local folder instead. The program is pointed at it with the system
 * property mediaserver.url, for example -Dmediaserver.url=http://127.0.0.1:8095/
 */
package example.vendor.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the files of a folder's subfolders (such as "templates") over HTTP on 127.0.0.1:
 * <code>/list/SUBFOLDER</code> gives the names of its files, one a line, and
 * <code>/files/SUBFOLDER/NAME</code> a file.
 * <p>
 * Start it with <code>java example.vendor.media.MediaLibraryServer FOLDER PORT</code>.
 */
public class MediaLibraryServer {

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java example.vendor.media.MediaLibraryServer FOLDER PORT");
			System.exit(1);
		}
		MediaLibraryServer server = new MediaLibraryServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println("Serving the media of \"" + args[0] + "\" at " + server.getBaseURL());
	}

	private final File folder;
	private final HttpServer server;

	/** @param port the port on 127.0.0.1, or 0 for any free port. */
	public MediaLibraryServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					respond(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** @return the address to set mediaserver.url to, such as "http://127.0.0.1:8095/". */
	public String getBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void respond(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		for (String p : parts) {
			if (p.startsWith(".")) {
				send(exchange, 404, null);
				return;
			}
		}
		if (parts.length == 3 && parts[1].equals("list") && new File(folder, parts[2]).isDirectory()) {
			StringBuilder sb = new StringBuilder();
			String[] names = new File(folder, parts[2]).list();
			Arrays.sort(names);
			for (String name : names)
				sb.append(name).append('\n');
			byte[] bytes = sb.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
		} else if (parts.length == 4 && parts[1].equals("files") && new File(new File(folder, parts[2]), parts[3]).isFile()) {
			send(exchange, 200, new File(new File(folder, parts[2]), parts[3]));
		} else {
			send(exchange, 404, null);
		}
	}

	private static void send(HttpExchange exchange, int status, File file) throws IOException {
		exchange.sendResponseHeaders(status, file == null ? -1 : file.length());
		if (file == null)
			return;
		InputStream in = new FileInputStream(file);
		OutputStream out = exchange.getResponseBody();
		try {
			byte[] buffer = new byte[65536];
			for (int k = in.read(buffer); k != -1; k = in.read(buffer))
				out.write(buffer, 0, k);
		} finally {
			in.close();
			out.close();
		}
	}
}
