/*
 * Keeps the URL as a validated string plus a mutable property map. getAuthenticatingURL reads
 * "user" and "password" on every call, so values set with put apply to later connections.
 */
package com.t4l.net;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A URL with properties: a "name" to show for it, "user" and "password" to open it with, and any
 * others (such as the "timestamp" of a download).
 */
public class ExtendedURL implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String url;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public ExtendedURL(String url) throws MalformedURLException {
		// The URL is built only so that bad text throws MalformedURLException; only the string is
		// kept.
		new URL(url);
		this.url = url;
	}

	public void put(String key, Object value) {
		properties.put(key, value);
	}

	public Object get(String key) {
		return properties.get(key);
	}

	/** The "name" property, or null. */
	public String getName() {
		// A "name" value that isn't a String throws ClassCastException here, and the same holds
		// for "user" and "password" in getAuthenticatingURL.
		return (String) properties.get("name");
	}

	public AuthenticatingURL getAuthenticatingURL() throws MalformedURLException, URISyntaxException {
		return new AuthenticatingURL(new URL(url), (String) properties.get("user"), (String) properties.get("password"));
	}

	public boolean equals(Object obj) {
		return obj instanceof ExtendedURL && ((ExtendedURL) obj).url.equals(url)
				&& ((ExtendedURL) obj).properties.equals(properties);
	}

	/**
	 * Hashing the URL alone stays consistent with equals and does not change when properties are
	 * put.
	 */
	public int hashCode() {
		return url.hashCode();
	}

	public String toString() {
		return url;
	}
}
