/*
 * Narrows LibraryPanel to one job. Its home is either the list given to setHomeObjects or the
 * projects from CollaborationLibraryPanel.listProjects, and open sends a chosen file to
 * FramesPageImporter with the accept predicate instead of adding it to the canvas. It uses the
 * protected LibraryPanel constructor, so it is not registered with the media monitor.
 */
package com.t4l.swing.library;

import com.google.common.base.Predicate;
import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.frames.importFiles.FramesPageImporter;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;

/**
 * A small library to import pages from: by default the team projects (or the folders it is
 * given). Choosing a document imports its pages into the window.
 */
public class ImportPagesMinimalLibraryPanel extends LibraryPanel {
	private static final long serialVersionUID = 1L;

	private final Predicate<MetaInfo> accept;
	private List<ResourceObject> home;

	/**
	 * @param accept which documents this version can import from (by what wrote them).
	 * @param headerKey the key of the header.
	 */
	public ImportPagesMinimalLibraryPanel(FRWindow frame, Predicate<MetaInfo> accept, String headerKey) {
		super(frame, headerKey);
		this.accept = accept;
		// The add button, relabeled for import, calls the overriding open below with the selected
		// item.
		addButton.setText(Strings.Get("PageImporter.import"));
	}

	/** Shows these items at home instead of the team projects (null for them). */
	public void setHomeObjects(List<ResourceObject> home) {
		this.home = home;
		// populateList(null) shows the home again so the new items appear at once.
		populateList(null);
	}

	protected List<ResourceObject> getHomeObjects() {
		return home != null ? home : CollaborationLibraryPanel.listProjects(this);
	}

	/** Opens a folder, or imports the pages of any other item (read on a thread of its own). */
	public void open(final ResourceObject r) {
		if (r.isResourceContainer()) {
			populateList(r);
			return;
		}
		new Thread("Import pages of \"" + r.getName() + "\"") {
			public void run() {
				try {
					// The item must resolve to a File through toLocalObject; anything else fails
					// the cast and ends in the error dialog like any other import failure.
					new FramesPageImporter((FRWindow) frame).importFiles(new File[] { (File) toLocalObject(r) }, accept);
				} catch (Exception e) {
					ErrorManager.println(e);
					MessageDialog.showErrorDialog(frame, Strings.Get("PageImporter.error"));
				}
			}
		}.start();
	}

	/** Shows, in a dialog over the window, the team projects or (if k12share) the K12Share projects to import pages from. */
	public static void showDialog(FRWindow frame, boolean k12share) {
		// A JDialog made with this constructor is not modal, so setVisible returns at once and the
		// panel lives on with the dialog.
		JDialog dialog = new JDialog(frame, Strings.Get(k12share ? "Frames.importK12Share" : "Frames.importCollaboration"));
		ImportPagesMinimalLibraryPanel panel = new ImportPagesMinimalLibraryPanel(frame, com.t4l.Application
				.getCurrentVersionPredicate(), "FramesProjectMenu.importFile.header");
		if (k12share)
			panel.setHomeObjects(java.util.Collections.<ResourceObject> singletonList(new K12ShareLibraryObject.Directory(panel, null)));
		dialog.getContentPane().add(panel);
		dialog.setSize(420, 480);
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}
}
