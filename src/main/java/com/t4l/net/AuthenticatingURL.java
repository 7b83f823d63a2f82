/*
 * Wraps a URL with optional credentials. openConnection adds a Basic Authorization header to HTTP
 * connections before returning them, and openStream goes through openConnection so the header is
 * set before the connection is made. Equality and hashing use only the URL text.
 */
package com.t4l.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * A URL that may carry a user name and password, which are sent (as HTTP basic authentication)
 * whenever it is opened.
 */
public class AuthenticatingURL {
	private final URL url;
	private final String user;
	private final String password;

	/**
	 * @throws URISyntaxException if the URL is not a valid URI.
	 */
	public AuthenticatingURL(URL url) throws URISyntaxException {
		this(url, null, null);
	}

	public AuthenticatingURL(URL url, String user, String password) throws URISyntaxException {
		// Called only to validate: it throws URISyntaxException for a URL that is not a valid URI,
		// and a null url fails here with a NullPointerException.
		url.toURI();
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public URL getURL() {
		return url;
	}

	/** The file part of the URL (its path and query). */
	public String getFile() {
		return url.getFile();
	}

	/** Opens a connection, with the credentials when there are any. */
	public URLConnection openConnection() throws IOException {
		URLConnection connection = url.openConnection();
		// Non-HTTP connections, such as file URLs, get no header. A null password is sent as an
		// empty one, so the credentials read "user:".
		if (user != null && connection instanceof HttpURLConnection) {
			String credentials = user + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes(Charset.forName("UTF-8"))));
		}
		return connection;
	}

	public InputStream openStream() throws IOException {
		return openConnection().getInputStream();
	}

	public String toString() {
		return url.toString();
	}

	public boolean equals(Object obj) {
		// Comparing strings avoids URL.equals, which can resolve host names. Credentials are
		// ignored, so the same URL with a different user is still equal.
		return obj instanceof AuthenticatingURL && ((AuthenticatingURL) obj).url.toString().equals(url.toString());
	}

	public int hashCode() {
		return url.toString().hashCode();
	}
}
