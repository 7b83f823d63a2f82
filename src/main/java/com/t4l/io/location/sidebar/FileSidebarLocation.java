/*
 * Wraps one local folder path so a sidebar can show it with the system's folder icon and hand a
 * FileLocation for it to the pane when it is chosen; setFilePath must be called before any other
 * method.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;

import java.io.File;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A local folder in the sidebar.
 */
public class FileSidebarLocation extends SidebarLocation {
	private File file;

	public void setFilePath(String path) {
		file = new File(path);
	}

	public String getNickname() {
		// A root folder such as "/" has an empty name, so its full path is shown instead.
		return file.getName().length() == 0 ? file.getPath() : file.getName();
	}

	public Icon getIcon() {
		return UIManager.getIcon("FileView.directoryIcon");
	}

	public IOLocation createIOLocation(Cancellable cancellable) {
		return new FileLocation(file);
	}
}
