/*
 * Holds one account's user and password and turns them into authenticated HTTP requests to the
 * server address from K12SharePreference. createIOLocation signs in first and then builds the
 * project listing. Other code calls connect to open a request and check to read the response: 401
 * or 403 becomes a CredentialsException, and any other status of 300 or more becomes an
 * IOException. The credentials are read and written under the object's lock, so connect always
 * gets a matching user and password pair.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.net.AuthenticatingURL;
import com.t4l.online.CredentialsException;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.util.Strings;

import java.awt.Image;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A K12Share account in the sidebar: it signs in and talks to the server (see
 * {@link K12SharePreference} for its address). Its location lists the account's projects.
 */
public class K12ShareSidebarLocation extends SidebarLocation {
	/**
	 * Null until credentials are set, and connect refuses to run while it is null.
	 */
	private String user;
	private String password;

	/** An account not chosen yet: it must get its credentials before it can sign in. */
	public K12ShareSidebarLocation() {
	}

	public K12ShareSidebarLocation(String user, String password) {
		setCredentials(user, password);
	}

	public synchronized void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public synchronized String getUser() {
		return user;
	}

	public String getNickname() {
		return Strings.Get("Library.k12share.name");
	}

	public Icon getIcon() {
		return new ImageIcon(Tech4Learning.getImage("wb/resources/k12ShareBig.png").getScaledInstance(16, 16, Image.SCALE_SMOOTH));
	}

	/** Signs in and returns the list of the account's projects. */
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		signIn();
		return new K12ShareProjectLocation(this, null, null);
	}

	/** @throws CredentialsException if the server refuses the account. */
	public void signIn() throws IOException {
		// Closing the body without reading it is enough, because the request only proves the
		// credentials and check has already thrown on any refusal.
		HttpURLConnection c = connect("GET", "signin");
		check(c);
		c.getInputStream().close();
	}

	/** @return a request, as this account, to a path of the server. */
	public synchronized HttpURLConnection connect(String method, String path) throws IOException {
		// Fails before any network traffic, with the same exception type a refused sign-in gives,
		// so callers answer both by asking for credentials.
		if (user == null)
			throw new CredentialsException(Strings.Get("K12Share.signInNeeded"));
		try {
			// The path is appended as is, with no separator added, so the server URL must supply
			// any slash. A URISyntaxException from AuthenticatingURL is rewrapped as an
			// IOException.
			HttpURLConnection c = (HttpURLConnection) new AuthenticatingURL(new URL(K12SharePreference.getServerURL() + path), user, password).openConnection();
			c.setRequestMethod(method);
			return c;
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/** Checks the answer to a request. @throws CredentialsException if the account was refused. */
	public void check(HttpURLConnection c) throws IOException {
		// getResponseCode sends the request if it has not been sent yet.
		int code = c.getResponseCode();
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
			throw new CredentialsException(Strings.Get("K12Share.refused", getUser()));
		// Redirects count as failures too: a 302 gives the URL followed by ": 302" and the
		// message. Only codes below 300 pass.
		if (code >= 300)
			throw new IOException(c.getURL() + ": " + code + " " + c.getResponseMessage());
	}
}
