/*
 * Presents an FTP folder and its files as locations: each folder carries its own FTPCommons
 * handle, and each file carries that handle plus a name. Every listing, existence or size question
 * asks the server for the folder's listing again. Subfolders found while listing become folders
 * with their own handle.
 */
package com.t4l.io.location.ftp;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.util.ObservableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A folder, or a file of a folder, on an FTP server. Its group is the folder's connection.
 */
public class FTPLocation extends IOLocation {
	private final FTPCommons remote;
	/** The file's name, or null for the folder itself. */
	private final String name;

	/** The folder itself. */
	public FTPLocation(FTPCommons remote) {
		this(remote, null);
	}

	/** A file of the folder (which need not exist yet). */
	public FTPLocation(FTPCommons remote, String name) {
		this.remote = remote;
		this.name = name;
	}

	public String getName() {
		if (name != null)
			return name;
		String folder = remote.getFolder();
		// The top folder "/" is named by its host; "/pub/docs" is named "docs".
		return folder.equals("/") ? remote.getHost() : folder.substring(folder.lastIndexOf('/') + 1);
	}

	public String getPath() {
		return remote.getURL(name);
	}

	public boolean isDirectory() {
		return name == null;
	}

	public IOLocation getParent() {
		FTPCommons parent = remote.getParentFolder();
		// A file's parent is its own folder; a folder's parent comes from the handle and is null
		// at the top.
		return name != null ? new FTPLocation(remote) : parent == null ? null : new FTPLocation(parent);
	}

	public IOLocation getChild(String childName) {
		return name == null ? new FTPLocation(remote, childName) : null;
	}

	public void listChildren(ObservableList<IOLocation> dest, Cancellable cancellable) throws IOException {
		FTPFile[] files = remote.list();
		for (int i = 0; i < files.length && (cancellable == null || !cancellable.isCancelled()); i++) {
			String n = files[i].getName();
			// The "." and ".." entries that some servers list are skipped.
			if (!n.equals(".") && !n.equals(".."))
				dest.add(files[i].isDirectory() ? new FTPLocation(remote.getSubfolder(n)) : new FTPLocation(remote, n));
		}
	}

	/** @return the listing's entry of this file, or null. */
	private FTPFile find() throws IOException {
		FTPFile[] files = remote.list();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals(name))
				return files[i];
		}
		return null;
	}

	public boolean exists() {
		try {
			return name == null || find() != null;
		} catch (IOException e) {
			return false;
		}
	}

	public long length() {
		try {
			FTPFile f = name == null ? null : find();
			// Gives -1 for the folder itself or for a name not in the listing.
			return f == null ? -1 : f.getSize();
		} catch (IOException e) {
			return -1;
		}
	}

	public void delete() throws IOException {
		// For the folder this throws, so the remote delete is never reached.
		if (name == null)
			super.delete();
		remote.delete(name);
	}

	public InputStream createInputStream() throws IOException {
		return remote.retrieve(name);
	}

	public OutputStream createOutputStream() throws IOException {
		return remote.store(name);
	}

	public Group getGroup() {
		// The folder's handle is itself the group, so all locations in one folder share its
		// connection.
		return remote;
	}
}
