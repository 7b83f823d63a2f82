/*
 * Stand-in for the vendor's log server (http://bugs.vendor.example/logs/), which the log
 * analyzer (com.t4l.debug.logs.LogReport) downloads bug logs from. That server can't be had, so
 * this small HTTP server serves the logs of a local folder in the same page format instead. The
 * log analyzer is pointed at it with the system property logreport.url, for example
 * -Dlogreport.url=http://127.0.0.1:8093/logs/
 */
package example.vendor.bugs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the logs of a folder over HTTP on 127.0.0.1, the way the vendor's log server did:
 * <ul>
 * <li><code>/logs/</code> lists every log as a link <code>"index.php?id=N"</code>, highest index
 * first;</li>
 * <li><code>/logs/index.php?id=N</code> shows log N: a table of its header, one row
 * <code>&lt;b&gt;Label:&lt;/b&gt;&lt;/td&gt;&lt;td&gt;value&lt;/td&gt;</code> per value, closed by
 * <code>&lt;/table&gt;</code>, then its body with a <code>&lt;br&gt;</code> at the end of each
 * line. An index the folder doesn't hold gives the same page with an empty table and body.</li>
 * </ul>
 * <p>
 * The folder holds one text file (UTF-8) per log, named after its index, for example
 * <code>240150.txt</code>. The file starts with header lines <code>Label: value</code> (the label
 * must not hold spaces, for example <code>Date: 2015-05-15 10:30:00</code>), then a blank line,
 * then the body. The folder is read at every request, so logs can be added while it runs.
 * <p>
 * Start it with <code>java example.vendor.bugs.LogServer FOLDER PORT</code>; it serves until it is
 * stopped.
 */
public class LogServer {

	private static final Pattern FILE_NAME = Pattern.compile("(\\d+)\\.txt");

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java example.vendor.bugs.LogServer FOLDER PORT");
			System.exit(1);
		}
		LogServer server = new LogServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println("Serving the logs of \"" + server.folder.getAbsolutePath() + "\" at " + server.getBaseURL());
	}

	private final File folder;
	private final HttpServer server;

	/**
	 * @param folder the folder holding the logs.
	 * @param port the port on 127.0.0.1 to listen to, or 0 for any free port.
	 */
	public LogServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/logs/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					respond(exchange);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(exchange, 500, "<html><body>" + escape(e.toString()) + "</body></html>");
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

	/** @return the port the server listens to. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** @return the base URL of the logs, for example "http://127.0.0.1:8093/logs/". */
	public String getBaseURL() {
		return "http://127.0.0.1:" + getPort() + "/logs/";
	}

	private void respond(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if (path.equals("/logs/") || (path.equals("/logs/index.php") && query == null)) {
			send(exchange, 200, listingPage());
		} else if (path.equals("/logs/index.php") && query.startsWith("id=")) {
			long id;
			try {
				id = Long.parseLong(query.substring(3));
			} catch (NumberFormatException e) {
				send(exchange, 400, "<html><body>Bad id</body></html>");
				return;
			}
			send(exchange, 200, logPage(id));
		} else {
			send(exchange, 404, "<html><body>Not found</body></html>");
		}
	}

	private static void send(HttpExchange exchange, int status, String page) throws IOException {
		byte[] bytes = page.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** @return the indices of the logs in the folder, highest first. */
	private List<Long> getIndices() {
		List<Long> indices = new ArrayList<Long>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				Matcher m = FILE_NAME.matcher(f.getName());
				if (m.matches())
					indices.add(Long.valueOf(m.group(1)));
			}
		}
		Collections.sort(indices, Collections.reverseOrder());
		return indices;
	}

	private String listingPage() throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head><title>Logs</title></head><body>\n<h1>Logs</h1>\n<table>\n");
		for (Long id : getIndices()) {
			String date = readLog(id.longValue()).header.get("Date");
			sb.append("<tr><td><a href=\"index.php?id=" + id + "\">" + id + "</a></td><td>" + escape(date == null ? "" : date)
					+ "</td></tr>\n");
		}
		sb.append("</table>\n</body></html>\n");
		return sb.toString();
	}

	private String logPage(long id) throws IOException {
		Log log = readLog(id);
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head><title>Log " + id + "</title></head><body>\n<table>\n");
		for (Map.Entry<String, String> e : log.header.entrySet()) {
			sb.append("<tr><td><b>" + escape(e.getKey()) + ":</b></td><td>" + escape(e.getValue()) + "</td></tr>\n");
		}
		// the body starts right after the table, so the first line read after it is the first
		// line of the body
		sb.append("</table>");
		for (int i = 0; i < log.body.size(); i++) {
			sb.append(escape(log.body.get(i)));
			if (i < log.body.size() - 1)
				sb.append("<br>\n");
		}
		sb.append("</body></html>\n");
		return sb.toString();
	}

	/** The parts of one log file. */
	static class Log {
		/** The header values in file order. */
		final Map<String, String> header = new LinkedHashMap<String, String>();
		final List<String> body = new ArrayList<String>();
	}

	/**
	 * Reads a log of the folder; a missing log is empty.
	 */
	private Log readLog(long id) throws IOException {
		Log log = new Log();
		File file = new File(folder, id + ".txt");
		if (!file.exists())
			return log;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line = reader.readLine();
			boolean inHeader = true;
			while (line != null) {
				if (inHeader) {
					if (line.trim().length() == 0) {
						inHeader = false;
					} else {
						int i = line.indexOf(':');
						if (i == -1)
							throw new IOException(file.getName() + ": a header line without a label: \"" + line + "\"");
						log.header.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
					}
				} else {
					log.body.add(line);
				}
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
		return log;
	}

	/** Escapes the characters HTML gives a meaning to. */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
