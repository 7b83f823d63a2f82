/*
 * Talks to a K12Share store over HTTP through the account's connection; one class stands for both
 * the list of projects and a single project. Listing parses each tab-separated line into a child
 * that keeps its fields, which exists and length then read. A project made any other way lists its
 * parent once to find its own line, and caches that line until flush. Writing returns a stream
 * whose close finishes the PUT, checks the answer and clears the cache.
 */
package com.t4l.io.location.cloud;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.util.ObservableList;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * A project in a K12Share account, or (with no project name) the list of the account's
 * projects. A project is a folder of the store holding one document; its extension tells the
 * kind, such as "frames" or "frames.mov". The server answers <code>projects/</code> with one line
 * "name TAB extension TAB length" a project; <code>projects/NAME</code> gets (GET), replaces
 * (PUT, with <code>?ext=EXTENSION</code>) or deletes (DELETE) a project.
 */
public class K12ShareProjectLocation extends IOLocation {
	/** Starts the paths of projects that name their account's store rather than a URL. */
	public static final String PREFIX = "k12share:";
	private final K12ShareSidebarLocation account;
	private final String project;
	private String extension;
	/**
	 * False by default, so getPath gives the URL.
	 */
	private boolean usePrefix;
	/** What the listing said of this project, or null until it is read. */
	private String[] info;

	/** @param project the project's name, or null for the list of projects. */
	public K12ShareProjectLocation(K12ShareSidebarLocation account, String project, String extension) {
		this.account = account;
		this.project = project;
		this.extension = extension;
	}

	/** @return the project a path of {@link #getPath()} (with its prefix) names. */
	public static K12ShareProjectLocation fromPath(K12ShareSidebarLocation account, String path) {
		// The search starts after the prefix, so the extension ends at the next colon and the
		// project name may contain colons. For "k12share:frames:My Story" this gives extension
		// "frames" and project "My Story"; a path with no second colon throws
		// StringIndexOutOfBoundsException.
		int i = path.indexOf(':', PREFIX.length());
		return new K12ShareProjectLocation(account, path.substring(i + 1), path.substring(PREFIX.length(), i));
	}

	public String getName() {
		return project == null ? account.getNickname() : project;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/** @param b whether {@link #getPath()} gives "k12share:EXTENSION:NAME" rather than the project's URL. */
	public void setUsePrefix(boolean b) {
		usePrefix = b;
	}

	public String getPath() {
		// The prefixed form is what IOLocationFactory.createIOLocation reads back; the URL form
		// uses the server URL in the settings at the time of the call.
		return usePrefix ? PREFIX + extension + ":" + project : K12SharePreference.getServerURL() + path();
	}

	private String path() {
		return "projects/" + (project == null ? "" : encode(project));
	}

	private static String encode(String s) {
		try {
			// URLEncoder writes a space as "+", which does not mean a space in a URL path, so it
			// becomes "%20": "My Story" turns into "My%20Story". A real "+" has already been
			// encoded as "%2B" and is not touched.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** A project is a folder of the store. */
	public boolean isDirectory() {
		return true;
	}

	public IOLocation getParent() {
		return project == null ? null : new K12ShareProjectLocation(account, null, null);
	}

	/** @return in the list of projects, the project of that name, its suffix taken as its extension. */
	public IOLocation getChild(String name) {
		return project != null ? null : new K12ShareProjectLocation(account, MiscIO.getFileNameWithoutSuffix(name), MiscIO.getSuffix(name));
	}

	public void listChildren(ObservableList<IOLocation> dest, Cancellable cancellable) throws IOException {
		HttpURLConnection c = account.connect("GET", path());
		account.check(c);
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
		try {
			for (String s = in.readLine(); s != null && (cancellable == null || !cancellable.isCancelled()); s = in.readLine()) {
				// The fields are name, extension and length in bytes; the child keeps them, so
				// exists and length need no request.
				String[] info = s.split("\t");
				K12ShareProjectLocation child = new K12ShareProjectLocation(account, info[0], info[1]);
				child.info = info;
				dest.add(child);
			}
		} finally {
			in.close();
		}
	}

	/** @return what the listing says of this project, or null if the store has none of its name. */
	private synchronized String[] getInfo() throws IOException {
		// Only a found project is cached; when none matches, info stays null and each call lists
		// the store again. The last line with a matching name wins.
		if (info == null) {
			ObservableList<IOLocation> list = new ObservableList<IOLocation>();
			// getParent is null only for the list itself, which exists and length handle before
			// calling this.
			getParent().listChildren(list, null);
			for (IOLocation l : list) {
				if (l.getName().equals(project))
					info = ((K12ShareProjectLocation) l).info;
			}
		}
		return info;
	}

	public synchronized void flush() {
		info = null;
	}

	public boolean exists() {
		try {
			// A failed request is reported as a missing project.
			return project == null || getInfo() != null;
		} catch (IOException e) {
			return false;
		}
	}

	public long length() {
		try {
			// info has just been set by getInfo, and its third field is the length.
			return project == null || getInfo() == null ? -1 : Long.parseLong(info[2]);
		} catch (IOException e) {
			return -1;
		}
	}

	public void delete() throws IOException {
		HttpURLConnection c = account.connect("DELETE", path());
		account.check(c);
		// The cached listing is cleared so that exists reads the store again.
		flush();
	}

	public InputStream createInputStream() throws IOException {
		HttpURLConnection c = account.connect("GET", path());
		account.check(c);
		return c.getInputStream();
	}

	/** Uploads as it is written; closing it finishes the upload and tells the sidebar's save listeners. */
	public OutputStream createOutputStream() throws IOException {
		final HttpURLConnection c = account.connect("PUT", path() + "?ext=" + encode(extension));
		c.setDoOutput(true);
		// Chunked streaming sends the body as it is written, so it is not held in memory and its
		// length need not be known in advance.
		c.setChunkedStreamingMode(65536);
		return new FilterOutputStream(c.getOutputStream()) {
			// FilterOutputStream writes an array one byte at a time unless this method is
			// overridden.
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				// The body is closed first, and then check reads the server's answer, so a refused
				// upload shows up as an exception from close. Only after that is the cache cleared
				// and the listeners told.
				super.close();
				account.check(c);
				K12ShareProjectLocation.this.flush();
				NovelSidebar.fireSaveListeners(account);
			}
		};
	}

	public boolean equals(Object obj) {
		// Only the project names are compared, and the list (null name) equals any other list; the
		// account and extension do not count.
		return obj instanceof K12ShareProjectLocation && String.valueOf(((K12ShareProjectLocation) obj).project).equals(String.valueOf(project));
	}

	public int hashCode() {
		return String.valueOf(project).hashCode();
	}
}
