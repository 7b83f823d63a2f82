/*
 * A single-selection list of sidebar places that refresh rebuilds from scratch whenever the type
 * filter, the online switch or the fixed place list changes, and whenever a camera is mounted or
 * unmounted. refresh collects either the fixed places or the usual ones: home and system folders,
 * then enabled online accounts, then mounted cameras. It keeps those that pass isShown and
 * installs a new model, which clears the selection. A static listener list shared by all instances
 * is told about account sign-ins and saves on the event dispatch thread.
 */
package com.t4l.io.novel;

import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.sidebar.CameraSidebarLocation;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.library.LibraryUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The sidebar of the save pane: the places to save to. These are the user's folders and, when
 * the pane shows online places, the K12Share account and the FTP server if they are enabled.
 */
public class NovelSidebar extends JList<SidebarLocation> {
	private static final long serialVersionUID = 1L;
	/**
	 * Copy-on-write, so listeners can be added while fireSaveListeners is going through them.
	 */
	private static final List<ActionListener> saveListeners = new CopyOnWriteArrayList<ActionListener>();

	/**
	 * Adds a listener told, on the event dispatch thread, when a K12Share account is signed in to
	 * or a project is saved to it. The event's source is the account's
	 * {@link K12ShareSidebarLocation}.
	 */
	public static void addSaveListener(ActionListener l) {
		saveListeners.add(l);
	}

	/** Tells the save listeners (at once when called on the event dispatch thread). */
	public static void fireSaveListeners(final K12ShareSidebarLocation loc) {
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				for (ActionListener l : saveListeners)
					l.actionPerformed(new ActionEvent(loc, ActionEvent.ACTION_PERFORMED, "save"));
			}
		});
	}

	private Class<?>[] types;
	private boolean showsOnline;
	private SidebarLocation[] locations;

	public NovelSidebar() {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, ((SidebarLocation) value).getNickname(), index, isSelected, cellHasFocus);
				setIcon(((SidebarLocation) value).getIcon());
				return this;
			}
		});
		// Field initializers run before the constructor body, so mountListener already exists when
		// the next line registers it.
		refresh();
		if (monitor() != null)
			monitor().addMountChangeListener(mountListener);
	}

	/** The monitor of mounted cameras, if there is one (it needs the preferences). */
	private static LibraryUtils.MediaMonitor monitor() {
		return PreferenceManager.roaming == null ? null : LibraryUtils.mediaMonitor;
	}

	/** Lists the mounted cameras again when one comes or goes (held here: the monitor holds it weakly). */
	private final ChangeListener mountListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
	};

	/** Shows only the places that are instances of these types (all if null). */
	public void setSidebarLocationTypes(Class<?>[] types) {
		this.types = types;
		refresh();
	}

	/** Whether to show the online places (K12Share, FTP) that are enabled. */
	public void setShowsOnline(boolean b) {
		showsOnline = b;
		refresh();
	}

	/** Shows these places instead of the usual ones (null for the usual ones). */
	public void setSidebarLocations(SidebarLocation[] locations) {
		this.locations = locations;
		refresh();
	}

	private void refresh() {
		List<SidebarLocation> list = new ArrayList<SidebarLocation>();
		if (locations != null) {
			for (SidebarLocation l : locations)
				list.add(l);
		} else {
			Set<String> paths = new LinkedHashSet<String>();
			for (String path : new String[] { System.getProperty("user.home"), SystemConfiguration.desktop, SystemConfiguration.mydocuments, SystemConfiguration.myvideos }) {
				// Paths are compared in absolute form, so a documents folder that is the same as
				// the home folder is listed once, at the position it first appears. Missing paths
				// and paths that are not folders are skipped.
				if (path != null && new File(path).isDirectory() && paths.add(new File(path).getAbsolutePath())) {
					FileSidebarLocation l = new FileSidebarLocation();
					l.setFilePath(path);
					list.add(l);
				}
			}
			if (showsOnline && K12SharePreference.isEnabled()) {
				// When the factory has no account yet, a blank one is listed. Choosing it makes
				// connect throw a CredentialsException, which the save pane answers by asking the
				// user to sign in.
				K12ShareSidebarLocation k12 = IOLocationFactory.getK12ShareSidebarLocation(false, null);
				list.add(k12 == null ? new K12ShareSidebarLocation() : k12);
			}
			if (showsOnline && FTPPreference.isEnabled())
				list.add(new FTPSidebarLocation());
			if (monitor() != null)
				for (LibraryUtils.MediaMonitor.CameraLibraryObject camera : monitor().getMountedCameras())
					list.add(new CameraSidebarLocation(camera));
		}
		DefaultListModel<SidebarLocation> model = new DefaultListModel<SidebarLocation>();
		for (SidebarLocation l : list) {
			if (isShown(l))
				model.addElement(l);
		}
		// Replacing the model clears the selection, and the save pane's listener sees that as a
		// null value and ignores it.
		setModel(model);
	}

	private boolean isShown(SidebarLocation l) {
		// When types is null the loop never runs and every place is shown. An empty array shows no
		// places.
		for (int i = 0; types != null && i < types.length; i++) {
			if (types[i].isInstance(l))
				return true;
		}
		return types == null;
	}
}
