/*
 * Describes one folder on one FTP server and lists, deletes, reads and writes files there through
 * a single shared FTPClient. connect reuses a live client or opens and logs in a new one. After
 * each operation, done disconnects it unless the group is consumed. retrieve and store hand the
 * client to the returned stream by clearing the field. The stream's close completes the transfer
 * in finish, which either returns the client to the field or disconnects it. All access to the
 * client is synchronized on the instance.
 */
package com.t4l.io.remote.ftp;

import com.t4l.io.location.IOLocation;
import com.t4l.online.CredentialsException;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A folder on an FTP server, reached with Apache Commons Net. The connection opens for each
 * operation and closes after it, unless a consumer of this group holds it open.
 */
public class FTPCommons extends IOLocation.Group {
	private final String host, user, password, folder;
	private final int port;
	private FTPClient client;

	/** @param folder the folder's absolute path, such as "/" or "/pub/movies". */
	public FTPCommons(String host, int port, String user, String password, String folder) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		// A trailing slash is dropped except on the root: "/pub/" becomes "/pub", and "/" stays as
		// it is.
		this.folder = folder.length() > 1 && folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getFolder() {
		return folder;
	}

	/** @return the path of a file of this folder. */
	public String getPath(String name) {
		// After the constructor only the root ends with "/", so "/" with "a" gives "/a" and "/pub"
		// with "a" gives "/pub/a".
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	/** @return the URL of this folder, or of a file of it if <code>name</code> is not null. */
	public String getURL(String name) {
		// Only the user appears in the URL, not the password. These URLs go into error messages.
		return "ftp://" + user + "@" + host + ":" + port + (name == null ? folder : getPath(name));
	}

	public FTPCommons getSubfolder(String name) {
		return new FTPCommons(host, port, user, password, getPath(name));
	}

	/** @return the folder that holds this one, or null for the root. */
	public FTPCommons getParentFolder() {
		int i = folder.lastIndexOf('/');
		// A lastIndexOf of 0 or less covers a top-level folder such as "/pub" and a path with no
		// slash, and both map to "/".
		return folder.equals("/") ? null : new FTPCommons(host, port, user, password, i <= 0 ? "/" : folder.substring(0, i));
	}

	private synchronized FTPClient connect() throws IOException {
		if (client != null && client.isConnected())
			return client;
		// A client that lost its connection is replaced with a new one, not reconnected.
		client = new FTPClient();
		client.connect(host, port);
		String reply = client.getReplyString();
		// Checks the server's greeting code. On a refusal the socket is closed before throwing, so
		// no half-open client is kept.
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			close();
			throw new IOException(host + ": " + reply);
		}
		// A null password logs in with an empty one.
		if (!client.login(user, password == null ? "" : password)) {
			reply = client.getReplyString();
			close();
			throw new CredentialsException(host + ": " + reply);
		}
		// Passive mode and binary type are set on each new connection, and a reused client keeps
		// them.
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	/** Ends an operation: disconnects unless a consumer holds the group. */
	private synchronized void done() {
		if (!isConsumed())
			close();
	}

	protected synchronized void close() {
		if (client != null) {
			try {
				client.disconnect();
			} catch (IOException e) {
				// it is closed all the same
			}
			client = null;
		}
	}

	/** @return the files and folders of this folder. */
	public synchronized FTPFile[] list() throws IOException {
		try {
			FTPClient c = connect();
			// Every listing changes to the folder first, instead of relying on the server's
			// starting folder or on where a reused client was left.
			if (!c.changeWorkingDirectory(folder))
				throw new IOException(getURL(null) + ": " + c.getReplyString());
			return c.listFiles();
		} finally {
			done();
		}
	}

	public synchronized void delete(String name) throws IOException {
		try {
			FTPClient c = connect();
			if (!c.deleteFile(getPath(name)))
				throw new IOException(getURL(name) + ": " + c.getReplyString());
		} finally {
			done();
		}
	}

	/** @return a stream of a file of this folder. */
	public synchronized InputStream retrieve(final String name) throws IOException {
		final FTPClient c = connect();
		InputStream in = c.retrieveFileStream(getPath(name));
		if (in == null) {
			done();
			throw new IOException(getURL(name) + ": " + c.getReplyString());
		}
		// The client now belongs to the stream. Clearing the field makes the next operation open
		// its own connection instead of sending commands in the middle of a transfer, and it keeps
		// close() from disconnecting the client.
		client = null;
		return new FilterInputStream(in) {
			public void close() throws IOException {
				super.close();
				finish(c, getURL(name));
			}
		};
	}

	/** @return a stream that stores (replaces) a file of this folder; the upload ends when it is closed. */
	public synchronized OutputStream store(final String name) throws IOException {
		final FTPClient c = connect();
		OutputStream out = c.storeFileStream(getPath(name));
		if (out == null) {
			done();
			throw new IOException(getURL(name) + ": " + c.getReplyString());
		}
		client = null;
		return new FilterOutputStream(out) {
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes the whole range to the wrapped stream in one call, where
				// FilterOutputStream's own version writes one byte at a time.
				out.write(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				finish(c, getURL(name));
			}
		};
	}

	private synchronized void finish(FTPClient c, String url) throws IOException {
		try {
			// completePendingCommand reads the server's reply to the finished transfer, so it must
			// come after the stream is closed.
			if (!c.completePendingCommand())
				throw new IOException(url + ": " + c.getReplyString());
		} finally {
			// If no other client was opened in the meantime, this one becomes the shared client
			// again. Otherwise it is disconnected, so that only one client is kept.
			if (client == null) {
				client = c;
			} else {
				try {
					c.disconnect();
				} catch (IOException e) {
					// it is closed all the same
				}
			}
			// done then disconnects the kept client unless the group is consumed.
			done();
		}
	}
}
