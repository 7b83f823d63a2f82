/*
 * Reads the FTP server from the settings on every call, names the sidebar entry by its host and
 * opens its folder as an FTPLocation.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.util.Strings;

import java.io.IOException;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The FTP server last published to (see {@link FTPPreference}) in the sidebar.
 */
public class FTPSidebarLocation extends SidebarLocation {

	public String getNickname() {
		FTPCommons server = FTPPreference.getServer();
		// With no server saved, the entry shows a localized default name.
		return server == null ? Strings.Get("FTPSidebarLocation.name") : server.getHost();
	}

	public Icon getIcon() {
		return UIManager.getIcon("FileView.hardDriveIcon");
	}

	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		FTPCommons server = FTPPreference.getServer();
		// Opening fails with an IOException when no server is saved.
		if (server == null)
			throw new IOException(Strings.Get("FTPSidebarLocation.noServer"));
		return new FTPLocation(server);
	}
}
