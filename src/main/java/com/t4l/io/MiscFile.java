/*
 * Converts URLs into File objects.
 */
package com.t4l.io;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * File helpers.
 */
public class MiscFile {
	/**
	 * The file a "file:" URL names. URLs that are not valid URIs (such as older ones holding
	 * unescaped spaces) are read from their decoded path.
	 */
	public static File getFile(URL url) {
		try {
			// toURI throws for URLs holding characters a URI forbids, such as spaces. The fallback
			// then percent-decodes the raw path, so "a%20b" becomes "a b". UTF-8 is always
			// supported, so the rethrow is not reached in practice.
			return new File(url.toURI());
		} catch (Exception e) {
			try {
				return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
			} catch (UnsupportedEncodingException e2) {
				throw new RuntimeException(e2);
			}
		}
	}
}
