/*
 * Drives a page import for a window. importFiles shows a file chooser; then, on a background
 * thread, listPages parses the files into DocumentPage entries and choosePages lets the user pick
 * among them on the event thread. The subclass's importPages then inserts the chosen pages under a
 * task description. createCanvasFromImport and getNewCanvasForMember turn a read canvas or member
 * into a standalone canvas, and isCanvasConvertedToSticker lets a subclass flatten whole canvases
 * into single members. The frame supplies the document parser, task descriptions and the parent
 * for dialogs.
 */
package com.t4l.importFiles;

import com.google.common.base.Predicate;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Imports pages into a window's document: the user picks files, then (when a file is a document
 * of several pages) the pages to bring in; each page becomes a canvas. A subclass adds the
 * pages to the document ({@link #importPages(List, TaskDescription)}).
 */
public abstract class PageImporter {
	protected final ApplicationFrame<?> frame;

	public PageImporter(ApplicationFrame<?> frame) {
		this.frame = frame;
	}

	/** Whether a canvas of another document comes in as a canvas holding it as one member (a sticker). */
	protected boolean isCanvasConvertedToSticker() {
		return false;
	}

	/** Adds the pages to the document (called off the event dispatch thread); finishes the task. */
	public abstract void importPages(List<DocumentPage> selectedPages, TaskDescription td);

	/** The files this importer takes. */
	public abstract ImportFilter getImportFilter();

	/** The key of the title of the import dialogs. */
	public abstract String getImportDialogTitle();

	/**
	 * Makes the canvas a page brings in.
	 *
	 * @param file the file to read when v is null.
	 * @param v a canvas (kept, or turned into a sticker) or a member (put on a canvas of its size).
	 */
	public VisualCanvas createCanvasFromImport(File file, boolean cache, TaskDescription taskDescription, String name, DocumentNode v) {
		try {
			// With no node given, the file is read as one member; a read failure is rethrown
			// unchecked, so callers get a RuntimeException wrapping the cause.
			if (v == null)
				v = DocumentPage.readMember(file, taskDescription);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (!(v instanceof VisualCanvas))
			return getNewCanvasForMember((VisualMember) v, name, cache);
		VisualCanvas canvas = (VisualCanvas) v;
		if (isCanvasConvertedToSticker()) {
			// The old canvas's content becomes one member on a fresh white canvas of the same
			// size; if conversion yields null, the new canvas stays empty.
			VisualMember sticker = canvas.convertToVisualMember(true);
			canvas = new VisualCanvas(Color.white, canvas.getWidth(), canvas.getHeight());
			if (sticker != null)
				canvas.add(sticker);
		}
		// The name is set after any sticker conversion because that step replaces the canvas
		// object.
		canvas.setName(name);
		if (cache)
			canvas.cache();
		return canvas;
	}

	/** A white canvas of the member's size holding the member. */
	public VisualCanvas getNewCanvasForMember(VisualMember m, String name, boolean cache) {
		Rectangle2D b = m.getBounds(true, false);
		// Bounds are rounded up and kept at least 1 pixel, so bounds at 10,-5 sized 99.2x0 give a
		// 100x1 canvas.
		VisualCanvas canvas = new VisualCanvas(Color.white, Math.max(1, (int) Math.ceil(b.getWidth())), Math.max(1,
				(int) Math.ceil(b.getHeight())));
		// Shifts the member so the top-left corner of its bounds lands on the canvas origin; in
		// the example above it moves by (-10, 5).
		m.transform(AffineTransform.getTranslateInstance(-b.getX(), -b.getY()));
		canvas.add(m);
		canvas.setName(name);
		if (cache)
			canvas.cache();
		return canvas;
	}

	/**
	 * Lists the pages of files: a page for each canvas of a document, else the file as one page.
	 * Documents that the predicate refuses are left out and reported.
	 *
	 * @param accept which documents can be imported (by what wrote them), or null for all.
	 */
	public List<DocumentPage> listPages(File[] files, Predicate<MetaInfo> accept, TaskDescription td) throws Exception {
		List<DocumentPage> pages = new ArrayList<DocumentPage>();
		for (int i = 0; i < files.length; i++) {
			// Non-documents become a single page with no document, so readMember reads them later.
			if (!getImportFilter().isDocument(files[i])) {
				pages.add(new DocumentPage(files[i], i, null, null, 0));
				continue;
			}
			DocumentNode root = frame.getDocumentParser().parse(frame, files[i], td, false, false);
			root.renewIDs();
			// A refused document is reported and skipped, which leaves a gap in the file indices;
			// sorting still works because only relative order matters.
			if (accept != null && !accept.apply(getMetaInfo(root, files[i]))) {
				MessageDialog.showErrorDialog(frame, Strings.Get("PageImporter.newerVersion", files[i].getName()));
				continue;
			}
			// A root that is itself a canvas is the only page; otherwise every descendant canvas
			// becomes a page, in the order getDescendants returns, indexed from 0.
			List<VisualCanvas> canvases = root instanceof VisualCanvas ? java.util.Collections.singletonList((VisualCanvas) root)
					: root.getDescendants(VisualCanvas.class);
			for (int j = 0; j < canvases.size(); j++)
				pages.add(new DocumentPage(files[i], i, root, canvases.get(j), j));
			// A document without canvases is still imported, as a whole-file page.
			if (canvases.isEmpty())
				pages.add(new DocumentPage(files[i], i, null, null, 0));
		}
		return pages;
	}

	/** What a document read from a file tells about what wrote it. */
	public static MetaInfo getMetaInfo(DocumentNode root, File file) {
		Object version = root.getValue("creator_version");
		Object internal = root.getValue("internal_version");
		// A missing or non-numeric internal_version becomes 0, and creator_version may be any
		// object, which is taken by its text.
		return new MetaInfo((String) root.getValue("creator"), version == null ? null : version.toString(),
				internal instanceof Number ? ((Number) internal).floatValue() : 0, root.getName(), file.getPath());
	}

	/** Asks for files (starting in a folder, or null) and imports their pages. */
	public void importFiles(File folder) {
		JFileChooser chooser = new JFileChooser(folder);
		chooser.setDialogTitle(Strings.Get(getImportDialogTitle()));
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(getImportFilter());
		// Only approval imports anything; cancelling the chooser does nothing.
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
			importFiles(chooser.getSelectedFiles(), null);
	}

	/**
	 * Imports pages of files: on a thread of its own, the pages are listed; if a document has
	 * several, the user chooses among them; then the chosen ones are imported.
	 */
	public void importFiles(final File[] files, final Predicate<MetaInfo> accept) {
		// Parsing and importing run off the event thread so the window stays responsive; only
		// choosePages is sent back to that thread.
		new Thread("Import pages") {
			public void run() {
				TaskDescription td = null;
				try {
					// Listing runs without a task description, so it cannot be cancelled and shows
					// no progress.
					final List<DocumentPage> pages = listPages(files, accept, null);
					boolean ask = false;
					for (DocumentPage p : pages)
						ask |= p.getCanvas() != null && pages.size() > 1;
					final List<DocumentPage> chosen = new ArrayList<DocumentPage>(pages);
					if (ask)
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								chosen.retainAll(choosePages(pages));
							}
						});
					// An empty choice, including Cancel, ends here before any task is created.
					if (chosen.isEmpty())
						return;
					// The task is created only at this point, so nothing appears for a cancelled
					// choice; importPages must finish it.
					td = frame.createTaskDescription(Strings.Get("importingFilesMessage1"),
							Strings.Get(getImportDialogTitle()));
					importPages(chosen, td);
				} catch (Exception e) {
					// On failure the task, if one was created, is finished here so that it does
					// not stay open.
					if (td != null)
						td.finish();
					ErrorManager.println(e);
					MessageDialog.showErrorDialog(frame, Strings.Get("PageImporter.error"));
				}
			}
		}.start();
	}

	/** Shows the pages (all chosen at first) in a dialog; returns the chosen ones, none if cancelled. */
	protected List<DocumentPage> choosePages(List<DocumentPage> pages) {
		final JDialog dialog = new JDialog(frame, Strings.Get(getImportDialogTitle()), true);
		final JList<DocumentPage> list = new JList<DocumentPage>(pages.toArray(new DocumentPage[pages.size()]));
		// Horizontal wrap with a visible row count of -1 fills the available width with cells
		// before starting a new row.
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(-1);
		// Every page starts selected, so pressing Import straight away brings them all in.
		list.setSelectionInterval(0, pages.size() - 1);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				DocumentPage page = (DocumentPage) value;
				super.getListCellRendererComponent(l, page.getName(), index, selected, focus);
				// Each render builds a new 120x90 thumbnail, which for a file page means reading
				// the image file again.
				BufferedImage thumbnail = page.getThumbnail(new java.awt.Dimension(120, 90));
				setIcon(thumbnail == null ? null : new ImageIcon(thumbnail));
				setHorizontalTextPosition(CENTER);
				setVerticalTextPosition(BOTTOM);
				return this;
			}
		});
		final List<DocumentPage> chosen = new ArrayList<DocumentPage>();
		JButton ok = new JButton(Strings.Get("PageImporter.import")), cancel = new JButton(Strings.Get("Cancel"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only Import copies the selection; Cancel, or closing the window, leaves chosen
				// empty.
				chosen.addAll(list.getSelectedValuesList());
				dialog.dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(560, 420);
		dialog.setLocationRelativeTo(frame);
		// The dialog is modal, so this call returns only after the dialog is disposed or closed,
		// and by then chosen is complete.
		dialog.setVisible(true);
		return chosen;
	}
}
