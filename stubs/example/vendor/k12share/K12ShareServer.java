/*
 * Stand-in for K12Share (http://k12share.vendor.example/), the vendor's online store of student
 * projects behind a sign-in, which the open, save and export panels use
 * (com.t4l.io.location.cloud.K12ShareProjectLocation). That service can't be had, so this small
 * HTTP server keeps the projects of one account in a local folder instead. The program is pointed
 * at it with the system property k12share.url, for example
 * -Dk12share.url=http://127.0.0.1:8094/
 */
package example.vendor.k12share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the K12Share projects of a folder over HTTP on 127.0.0.1, to the one account it was
 * started with (HTTP basic authentication; other credentials get 401):
 * <ul>
 * <li><code>GET /signin</code> answers the account's name;</li>
 * <li><code>GET /projects/</code> lists the projects, one line "name TAB extension TAB length" each;</li>
 * <li><code>GET /projects/NAME</code> sends a project's document;</li>
 * <li><code>PUT /projects/NAME?ext=EXTENSION</code> stores (replaces) a project;</li>
 * <li><code>DELETE /projects/NAME</code> deletes one.</li>
 * </ul>
 * Each project is a folder NAME in the folder, holding its document "NAME.EXTENSION".
 * <p>
 * Start it with <code>java example.vendor.k12share.K12ShareServer FOLDER PORT USER PASSWORD</code>.
 */
public class K12ShareServer {

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: java example.vendor.k12share.K12ShareServer FOLDER PORT USER PASSWORD");
			System.exit(1);
		}
		K12ShareServer server = new K12ShareServer(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		server.start();
		System.out.println("Serving the K12Share projects of \"" + args[0] + "\" at " + server.getBaseURL());
	}

	private final File folder;
	private final String authorization;
	private final String user;
	private final HttpServer server;

	/** @param port the port on 127.0.0.1, or 0 for any free port. */
	public K12ShareServer(File folder, int port, String user, String password) throws IOException {
		this.folder = folder;
		this.user = user;
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					respond(exchange);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(exchange, 500, e.toString().getBytes("UTF-8"));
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

	/** @return the address to set k12share.url to, such as "http://127.0.0.1:8094/". */
	public String getBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void respond(HttpExchange exchange) throws IOException {
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "Unknown user name or wrong password".getBytes("UTF-8"));
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/signin")) {
			send(exchange, 200, user.getBytes("UTF-8"));
		} else if (path.equals("/projects/") && method.equals("GET")) {
			send(exchange, 200, listing().getBytes("UTF-8"));
		} else if (path.startsWith("/projects/") && path.indexOf('/', 10) < 0 && !path.startsWith("/projects/.")) {
			project(exchange, path.substring(10), method);
		} else {
			send(exchange, 404, "Not found".getBytes("UTF-8"));
		}
	}

	private String listing() {
		StringBuilder sb = new StringBuilder();
		File[] projects = folder.listFiles();
		Arrays.sort(projects);
		for (File p : projects) {
			File doc = getDocument(p.getName());
			if (doc != null)
				sb.append(p.getName() + "\t" + doc.getName().substring(p.getName().length() + 1) + "\t" + doc.length() + "\n");
		}
		return sb.toString();
	}

	/** @return the document of a project, or null if there is none. */
	private File getDocument(String name) {
		File[] files = new File(folder, name).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(name + "."))
				return files[i];
		}
		return null;
	}

	private void project(HttpExchange exchange, String name, String method) throws IOException {
		File doc = getDocument(name);
		if (method.equals("PUT")) {
			String query = exchange.getRequestURI().getRawQuery();
			String ext = query == null || !query.startsWith("ext=") ? "" : URLDecoder.decode(query.substring(4), "UTF-8");
			if (ext.contains("/") || ext.contains("\\")) {
				send(exchange, 400, "Bad extension".getBytes("UTF-8"));
				return;
			}
			if (doc != null)
				doc.delete();
			new File(folder, name).mkdirs();
			copy(exchange.getRequestBody(), new FileOutputStream(new File(new File(folder, name), name + "." + ext)));
			send(exchange, 200, new byte[0]);
		} else if (doc == null) {
			send(exchange, 404, "No such project".getBytes("UTF-8"));
		} else if (method.equals("DELETE")) {
			doc.delete();
			new File(folder, name).delete();
			send(exchange, 200, new byte[0]);
		} else {
			exchange.sendResponseHeaders(200, doc.length());
			copy(new FileInputStream(doc), exchange.getResponseBody());
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[65536];
			for (int k = in.read(buffer); k != -1; k = in.read(buffer))
				out.write(buffer, 0, k);
		} finally {
			in.close();
			out.close();
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.getResponseBody().close();
	}
}
