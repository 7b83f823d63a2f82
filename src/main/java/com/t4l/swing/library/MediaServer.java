/*
 * Builds every request from getBaseURL. list reads a folder's file names as UTF-8 lines, getURL
 * builds one file's address, and open adds the registration code set by initialize. getName and
 * isMediaServerResource work the other way, recognizing such addresses.
 */
package com.t4l.swing.library;

import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The vendor's media server, which serves the shared templates and the library media over HTTP.
 * Its address is the system property <code>mediaserver.url</code> (by default
 * http://media.vendor.example/). It answers <code>list/FOLDER</code> with the names of the
 * folder's files, one a line, and <code>files/FOLDER/NAME</code> with a file; requests carry the
 * registration code in the header <code>X-Registration</code>.
 */
public class MediaServer {
	private static String registrationCode;

	/** Called once at start: later requests carry the registration code. */
	public static void initialize(Frame frame, String regcode) {
		registrationCode = regcode;
	}

	/** @return the server's address, ending with a slash. */
	public static String getBaseURL() {
		String s = System.getProperty("mediaserver.url", "http://media.vendor.example/");
		// The property is read on each call, so the base can change between requests; a value
		// without a final slash gets one.
		return s.endsWith("/") ? s : s + "/";
	}

	public static boolean isMediaServerResource(AuthenticatingURL url) {
		return url.toString().startsWith(getBaseURL() + "files/");
	}

	/**
	 * @param file the file part of a media server URL.
	 * @return the name of the media it names (without folders or suffix), or null if it names none.
	 */
	public static String getName(String file) {
		int i = file.lastIndexOf('/');
		// A path without "/files/" or ending in a slash names no media; otherwise the last segment
		// is decoded, so "/files/Clip%20Art/big%20tree.png" gives "big tree".
		if (!file.contains("/files/") || i == file.length() - 1)
			return null;
		try {
			return MiscIO.getFileNameWithoutSuffix(URLDecoder.decode(file.substring(i + 1), "UTF-8"));
		} catch (IOException e) {
			return null;
		}
	}

	/** @return the URL of a file of a folder. */
	public static URL getURL(String folder, String name) throws IOException {
		return new URL(getBaseURL() + "files/" + encode(folder) + "/" + encode(name));
	}

	/** @return the names of the files of a folder. */
	public static String[] list(String folder) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(open(new URL(getBaseURL() + "list/" + encode(folder))), "UTF-8"));
		List<String> names = new ArrayList<String>();
		try {
			for (String s = in.readLine(); s != null; s = in.readLine()) {
				// Blank lines are skipped, so a trailing newline adds no empty name.
				if (s.length() > 0)
					names.add(s);
			}
		} finally {
			in.close();
		}
		return names.toArray(new String[names.size()]);
	}

	/** Opens a URL of the server. */
	public static InputStream open(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		// The header is sent only once initialize has given a code.
		if (registrationCode != null)
			connection.setRequestProperty("X-Registration", registrationCode);
		return connection.getInputStream();
	}

	private static String encode(String s) throws IOException {
		// URLEncoder writes spaces as "+" for forms. A literal plus is already %2B after encoding,
		// so the replace only turns spaces into %20: "a b+c" becomes "a%20b%2Bc".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
