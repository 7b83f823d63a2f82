/*
 * A frame that shows one DocumentEditor at a time and exposes its action manager, selection, root
 * and canvases, each returning null or empty when no editor is set. setDocumentEditor swaps the
 * editor and attaches the relay, which forwards the current editor's action events to
 * DocumentManager listeners. Opening runs from open(IOLocation) to open(File), through a temporary
 * copy for locations that are not local files. open(File) parses on a new thread, hands the root
 * to documentOpened on the event dispatch thread, and reports failures through failed.
 * createTaskDescription shows a progress dialog only for tasks still running after 600 ms.
 */
package com.t4l.doc.swing;

import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A window showing one document, whose root node is of type T, through a {@link DocumentEditor}
 * (the document, its selection and the action manager that changes it). Opening a file reads it
 * with {@link #getDocumentParser()} off the event dispatch thread, with a progress dialog, and
 * hands the root to {@link #documentOpened(DocumentNode, File)}.
 */
public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame implements OpenDocumentManager.DocumentFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Hears the actions of whichever document the window shows, for views that outlive the
	 * documents they show.
	 */
	public class DocumentManager {
		/**
		 * Copy-on-write, so listeners may be added while fire is iterating on another thread.
		 */
		private final List<ActionManagerListener> listeners = new CopyOnWriteArrayList<ActionManagerListener>();

		public void addActionListener(ActionManagerListener l) {
			listeners.add(l);
		}

		/** The editor of the document shown, or null. */
		public DocumentEditor getDocumentEditor() {
			return documentEditor;
		}

		private void fire(ActionManagerEvent e) {
			for (ActionManagerListener l : listeners)
				l.actionPerformed(e);
		}
	}

	/**
	 * One per frame; its listeners stay attached when the document changes.
	 */
	private final DocumentManager documentManager = new DocumentManager();
	/**
	 * Volatile because parse threads, the relay and the event dispatch thread all read it; readers
	 * copy it to a local before testing for null, so the test and the use see the same editor.
	 */
	private volatile DocumentEditor documentEditor;
	private File file;

	/**
	 * Added to every editor that is set; the source check drops events from an editor that is no
	 * longer the one shown.
	 */
	private final ActionManagerListener relay = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent e) {
			DocumentEditor editor = documentEditor;
			if (editor != null && e.getSource() == editor.getActionManager())
				documentManager.fire(e);
		}
	};

	/** The editor of the document shown, or null. */
	public DocumentEditor getDocumentEditor() {
		return documentEditor;
	}

	/** Shows another document (its editor may be null) and updates the controls. */
	protected void setDocumentEditor(DocumentEditor editor, File file) {
		this.documentEditor = editor;
		this.file = file;
		// A null editor clears the document: no relay is added and the title becomes empty.
		if (editor != null)
			editor.getActionManager().addActionListener(relay);
		setTitle(editor == null ? "" : editor.getName());
		updateControls();
	}

	/** Makes another file the document's own. */
	protected void setFile(File file) {
		this.file = file;
	}

	/** The file the document was opened from, or null. */
	public File getFile() {
		return file;
	}

	public DocumentManager getDocumentManager() {
		return documentManager;
	}

	/** The action manager of the document shown, or null. */
	public ActionManager getActionManager() {
		DocumentEditor editor = documentEditor;
		return editor == null ? null : editor.getActionManager();
	}

	/** The selection of the document shown, or null. */
	public SelectionModel getSelectionModel() {
		DocumentEditor editor = documentEditor;
		return editor == null ? null : editor.getSelectionModel();
	}

	/** The root of the document shown, or null. */
	@SuppressWarnings("unchecked")
	public T getDocumentNodeRoot() {
		DocumentEditor editor = documentEditor;
		return editor == null ? null : (T) editor.getRoot();
	}

	/** Brings the controls in line with the document and its selection. */
	public abstract void updateControls();

	/** The panel previewing the canvas being edited, or null. */
	public VisualCanvasPanel getVisualCanvasPanel() {
		return null;
	}

	/** The canvas being edited: the preview's, else the editor's; or null. */
	public VisualCanvas getCanvas() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// The preview's canvas takes priority; the editor's canvas is used only when there is no
		// panel or the panel has no canvas.
		if (vcp != null && vcp.getCanvas() != null)
			return vcp.getCanvas();
		DocumentEditor editor = documentEditor;
		return editor == null ? null : editor.getCanvas();
	}

	/** Every canvas of the document, in order. */
	public VisualCanvas[] getCanvases() {
		T root = getDocumentNodeRoot();
		if (root == null)
			return new VisualCanvas[0];
		// The canvases come in the order that getDescendants returns for the root.
		List<VisualCanvas> list = root.getDescendants(VisualCanvas.class);
		return list.toArray(new VisualCanvas[list.size()]);
	}

	/** Brings the cached data of every canvas back into memory (before exporting them all). */
	public void loadCanvasesFully(TaskDescription td) {
		VisualCanvas[] canvases = getCanvases();
		for (int i = 0; i < canvases.length; i++) {
			// Progress counts every canvas, cached or not: with 3 canvases it goes 1/3, 2/3, 3/3.
			if (canvases[i].isCached())
				canvases[i].uncache();
			if (td != null)
				td.setProgress(i + 1, canvases.length);
		}
	}

	/** Whether the window shows the camera instead of the canvas. */
	public boolean isCaptureMode() {
		return false;
	}

	/** Whether the user is typing in a text box of the canvas. */
	public boolean isTextBoxInEditingMode() {
		return false;
	}

	/** Whether actions are waiting or working on the document. */
	public boolean isReallyBusy() {
		ActionManager am = getActionManager();
		// The frame is busy only while the action manager has pending actions; with no document it
		// is never busy.
		return am != null && am.getPendingActionCount() > 0;
	}

	/** Repaints the preview, for animated members that change on their own. */
	public Repaintable getRepaintableDelegate() {
		// The panel is looked up at each repaint, so a panel replaced later is still reached.
		return new Repaintable() {
			public void repaint() {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp != null)
					vcp.repaint();
			}
		};
	}

	/** A task whose progress a dialog over this window shows if it takes more than a moment. */
	public TaskDescription createTaskDescription(String note, String title) {
		// The range 0 to 100 only matters if the task is later made determinate.
		TaskDescription td = createTaskDescription(0, 100, note, title);
		td.setIndeterminate(true);
		return td;
	}

	public TaskDescription createTaskDescription(int min, int max, String note, String title) {
		final TaskDescription td = new TaskDescription(min, max, note, title);
		// The timer is created on the event dispatch thread, where Swing timers fire, and the task
		// is returned at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Timer timer = new Timer(600, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// A task that is finished or cancelled within 600 ms never shows a dialog;
						// a slower one gets a dialog centred on this frame.
						if (!td.isFinished() && !td.isCancelled()) {
							ModalDialogFeedbackManager d = new ModalDialogFeedbackManager(ApplicationFrame.this, td);
							d.pack();
							d.setLocationRelativeTo(ApplicationFrame.this);
							d.setVisible(true);
						}
					}
				});
				timer.setRepeats(false);
				timer.start();
			}
		});
		return td;
	}

	/** Paints a member into an image member of the given bounds. */
	public static VisualImage rasterizeVisualMember(VisualMember member, Rectangle2D bounds) {
		// Sizes are rounded up and kept at least 1, since a BufferedImage needs positive sides: a
		// width of 10.2 gives 11, and a width of 0 gives 1.
		int w = Math.max(1, (int) Math.ceil(bounds.getWidth()));
		int h = Math.max(1, (int) Math.ceil(bounds.getHeight()));
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Shifts the drawing so the bounds' corner lands on pixel (0,0): with bounds at x=50, what
		// the member paints at x=50 lands in column 0.
		g.translate(-bounds.getX(), -bounds.getY());
		member.paint(g);
		g.dispose();
		VisualImage image = new VisualImage(bi);
		// The image keeps the origin of the bounds but takes the rounded-up size, so it can be
		// slightly wider and taller than the bounds.
		image.setBounds(new Rectangle2D.Double(bounds.getX(), bounds.getY(), w, h));
		return image;
	}

	/** The parser that reads the documents this window opens. */
	public DocumentParser getDocumentParser() {
		// A new parser per call; subclasses may return another one.
		return new DocumentParser();
	}

	/** Shows a document that was read from a file. Called on the event dispatch thread. */
	protected abstract void documentOpened(DocumentNode root, File file) throws Exception;

	/**
	 * Opens a document: a local file is read in place, any other location through a copy. The
	 * document is read on a thread of its own.
	 */
	public void open(final IOLocation location) {
		if (location instanceof FileLocation)
			open(((FileLocation) location).getFile());
		else
			openCopy(location);
	}

	/**
	 * Opens a temporary copy of a document, so that it is a new document that Save asks a name for.
	 * The copy keeps the document's name in a new temp folder, so the window shows that name.
	 */
	public void openCopy(IOLocation location) {
		try {
			File temp = new File(FileManager.createTempFolder("open"), location.getName());
			// Registered for deletion before copying, so a copy that fails partway is covered too.
			FileManager.registerForDeletion(temp);
			InputStream in = location.createInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] b = new byte[8192];
				// Copies in 8192-byte chunks until read returns -1.
				for (int k = in.read(b); k != -1; k = in.read(b))
					out.write(b, 0, k);
			} finally {
				in.close();
				out.close();
			}
			// Parsing runs on its own thread, so errors there are reported by that thread, not by
			// the catch below.
			open(temp);
		} catch (Exception e) {
			failed(location.getName(), e);
		}
	}

	/** Reads a document file off the event dispatch thread, then shows it. */
	public void open(final File file) {
		// Its dialog appears only if parsing takes longer than 600 ms.
		final TaskDescription td = createTaskDescription(0, 100, Strings.Get("OpeningDocument"),
				Strings.Get("OpeningDocumentDialogTitle"));
		Thread thread = new Thread("Open \"" + file.getName() + "\"") {
			public void run() {
				try {
					// This is not a revert, and the parser finishes the task itself once the tree
					// is read.
					final DocumentNode root = getDocumentParser().parse(ApplicationFrame.this, file, td, false, true);
					// invokeAndWait runs documentOpened on the event dispatch thread and holds
					// this thread until it returns, so the finally below runs after the document
					// is shown; exceptions from documentOpened are caught inside so they are
					// reported with the file name.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							try {
								documentOpened(root, file);
							} catch (Exception e) {
								failed(file.getName(), e);
							}
						}
					});
				} catch (Exception e) {
					// Catches parse failures and an interrupted or failed invokeAndWait.
					failed(file.getName(), e);
				} finally {
					// Finishes the task on every path, which also covers failures before the
					// parser could finish it.
					td.finish();
				}
			}
		};
		thread.start();
	}

	private void failed(String name, Exception e) {
		ErrorManager.println(e);
		MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.openError", name));
	}

	/**
	 * Asks for a document file and opens it.
	 *
	 * @return whether a file was chosen.
	 */
	public boolean openLocal() {
		// FileDialog.setVisible blocks until the user closes the dialog, and getFile is null when
		// the dialog was cancelled.
		FileDialog fd = new FileDialog(this, Strings.Get("ApplicationFrame.openTitle"), FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getFile() == null)
			return false;
		// open returns before the document is read, so true means only that a file was chosen.
		open(new File(fd.getDirectory(), fd.getFile()));
		return true;
	}
}
