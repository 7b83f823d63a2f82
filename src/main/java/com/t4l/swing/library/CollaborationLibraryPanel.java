/*
 * Lists the collaboration server's team projects in a library panel and joins the one chosen. open
 * runs join on a new thread and tells the listener, on the event dispatch thread, only when join
 * succeeds. join tests a copy of the project's document against the accept predicate before the
 * user becomes a member, then records the project in the window's root pane client property and
 * opens the copy.
 */
package com.t4l.swing.library;

import com.google.common.base.Predicate;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.FileManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import example.vendor.collaboration.CollaborationServer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The team projects of the collaboration server. Choosing one joins it: the window opens a copy
 * of its latest state and remembers the project ({@link #getProject(ApplicationFrame)}).
 */
public class CollaborationLibraryPanel extends LibraryPanel {
	private static final long serialVersionUID = 1L;

	/** The client property of a window's root pane that names the team project it works on. */
	public static final String PROJECT_PROPERTY = "collaboration.project";

	private final Predicate<MetaInfo> accept;
	private final ActionListener listener;

	/**
	 * @param accept which documents this version can open (by what wrote them).
	 * @param headerKey the key of the header.
	 * @param listener told once a project is joined.
	 */
	public CollaborationLibraryPanel(ApplicationFrame<?> frame, Predicate<MetaInfo> accept, String headerKey, ActionListener listener) {
		super(frame, headerKey);
		this.accept = accept;
		this.listener = listener;
		// The inherited add button is given the join label.
		addButton.setText(Strings.Get("CollaborationLibraryPanel.join"));
	}

	/** The collaboration server. */
	public static CollaborationServer getServer() {
		return CollaborationServer.getDefault();
	}

	/** The name the user has on the server: the K12Share account, else the system's user name. */
	public static String getUser() {
		String user = K12SharePreference.getUser();
		// Falls back to the user.name system property when no account user is set.
		return user != null ? user : System.getProperty("user.name");
	}

	/** The team project a window works on, or null. */
	public static String getProject(ApplicationFrame<?> frame) {
		return (String) frame.getRootPane().getClientProperty(PROJECT_PROPERTY);
	}

	public static void setProject(ApplicationFrame<?> frame, String project) {
		frame.getRootPane().putClientProperty(PROJECT_PROPERTY, project);
	}

	/** The team projects as items of a library. */
	static List<ResourceObject> listProjects(LibraryPanel panel) {
		List<ResourceObject> list = new ArrayList<ResourceObject>();
		CollaborationServer server = getServer();
		// Each project becomes a file item for its document, with getName overridden to give the
		// project name.
		for (final String name : server.listProjects())
			list.add(new FileLibraryObject(panel, server.getDocument(name), null) {
				public String getName() {
					return name;
				}
			});
		return list;
	}

	protected List<ResourceObject> getHomeObjects() {
		return listProjects(this);
	}

	/** Joins the chosen project, on a thread of its own, and tells the listener (on the event dispatch thread). */
	public void open(final ResourceObject r) {
		new Thread("Join team project") {
			public void run() {
				try {
					// The listener hears nothing when join returns false, since join has already
					// reported the refusal. The event's command string is the project name.
					if (CollaborationLibraryPanel.join(frame, r.getName(), accept))
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								listener.actionPerformed(new ActionEvent(CollaborationLibraryPanel.this, ActionEvent.ACTION_PERFORMED, r.getName()));
							}
						});
				} catch (Exception e) {
					ErrorManager.println(e);
					MessageDialog.showErrorDialog(frame, Strings.Get("CollaborationLibraryPanel.joinError", r.getName()));
				}
			}
		}.start();
	}

	/**
	 * Joins a team project (again, to take its latest state): the user becomes a member and the
	 * window opens a copy of the project's document. Call it off the event dispatch thread.
	 *
	 * @param accept which documents this version can open, or null for all.
	 * @return false if the document was refused (which is reported).
	 */
	public static boolean join(ApplicationFrame<?> frame, String project, Predicate<MetaInfo> accept) throws Exception {
		CollaborationServer server = getServer();
		File document = server.getDocument(project);
		if (document == null)
			throw new IOException("There is no team project \"" + project + "\".");
		File dir = FileManager.createTempFile(-1, null, "team", "dir", true);
		// The temp path is deleted and made again as a directory, so the copy sits in a folder of
		// its own.
		dir.delete();
		dir.mkdirs();
		// The copy is named after the project plus the document's file name minus its first eight
		// characters, the length of "document": a file "document.x" in project "Math" gives
		// "Math.x". A shorter file name throws.
		File copy = new File(dir, project + document.getName().substring("document".length()));
		Files.copy(document.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Files marked for deletion at exit are removed in reverse order of marking, so the copy
		// goes before its folder, which must be empty by then.
		copy.deleteOnExit();
		dir.deleteOnExit();
		// The copy is parsed and its meta info tested before joining, so a refused document leaves
		// the user outside the project and the window's project unset.
		if (accept != null && !accept.apply(PageImporter.getMetaInfo(frame.getDocumentParser().parse(frame, copy, null, false, false), copy))) {
			MessageDialog.showErrorDialog(frame, Strings.Get("PageImporter.newerVersion", project));
			return false;
		}
		server.join(project, getUser());
		setProject(frame, project);
		frame.open(copy);
		return true;
	}
}
