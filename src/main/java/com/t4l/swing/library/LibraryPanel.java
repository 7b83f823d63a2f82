/*
 * Rebuilds the list in refresh. refresh runs on the event dispatch thread, cancels the previous
 * Task and swaps in a new SortedListModel. It then either adds the home folders directly or starts
 * a listing thread that lists or searches the current ResourceObject into that model. Every batch
 * added fires previewStarter, which passes the items' labels, made once per item by getLabel, to
 * updatePreview; previews are made on one shared daemon thread. Mouse events on cells open
 * folders, add items through addToDocument, show a label's context menu or go to the label.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.animation.AddNodesPlan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.AudioSystem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The library of a window: its home lists folders (the user's documents and desktop, My
 * Activities, the application's Clip Art and Photos, K12Share projects, mounted cameras); a
 * folder lists its files with previews. The search field finds items in the folder shown (at
 * home, in every folder). A double click opens a folder or adds an item to the window's document
 * (as members of the canvas shown).
 */
public class LibraryPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The kinds of folders the library shows. */
	public enum Directory {
		MY_DOCUMENTS, DESKTOP, MY_ACTIVITIES, CLIP_ART, PHOTOS, CAMERA, K12SHARE_PROJECTS, IPHOTO, ITUNES;

		/**
		 * Whether the library shows this kind: the user can turn each off (the roaming preference
		 * "LibraryPanel.NAME.active"), and some need their system or service.
		 *
		 * @param af the window of the library, or null for any.
		 */
		public boolean isActive(ApplicationFrame<?> af) {
			// The preference is checked first, and a missing roaming store counts as on; a kind
			// left on is still off when its system or service is missing.
			if (PreferenceManager.roaming != null && !PreferenceManager.roaming.getBoolean("LibraryPanel." + name() + ".active", true))
				return false;
			switch (this) {
			case IPHOTO:
				return OSTricks.usingMac;
			case ITUNES:
				return OSTricks.usingMac || OSTricks.usingWindows;
			case K12SHARE_PROJECTS:
				return K12SharePreference.isEnabled();
			case MY_ACTIVITIES:
				return SystemConfiguration.myactivities != null;
			default:
				return true;
			}
		}
	}

	/** Where the previews are made, one at a time. */
	private static final ExecutorService previews = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Library previews");
			t.setDaemon(true);
			return t;
		}
	});

	/** A listing or search, cancelled when another starts. */
	private static class Task implements Cancellable {
		/**
		 * Volatile because refresh sets it on the event dispatch thread while listing threads poll
		 * it through isCancelled.
		 */
		volatile boolean cancelled;

		public boolean isCancelled() {
			return cancelled;
		}
	}

	final ApplicationFrame<?> frame;
	private final List<ResourceObject> specialFolders = new ArrayList<ResourceObject>();
	/**
	 * Weak keys let an item's label be dropped once the item is no longer referenced elsewhere.
	 */
	private final Map<ResourceObject, ResourceLabel> labels = new WeakHashMap<ResourceObject, ResourceLabel>();
	private K12ShareLibraryObject.Directory k12share;
	/**
	 * Either the string "home" or the ResourceObject shown; refresh copies it into a local so a
	 * listing keeps the folder it started with.
	 */
	private volatile Object currentDirectory = "home";
	private Task task = new Task();
	private SortedListModel model = new SortedListModel(null);
	private final JList<Object> list = new JList<Object>();
	private final JLabel title = new JLabel();
	private final LocalizedButton backButton = new LocalizedButton("LibraryPanel.back");
	protected final LocalizedButton addButton = new LocalizedButton("LibraryPanel.add");
	private final JTextField searchField = new JTextField(10);
	private final ListDataListener previewStarter = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			// index1 is inclusive, so a single added item, with index0 equal to index1, still gets
			// its preview requested.
			for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
				updatePreview(getLabel((ResourceObject) ((SortedListModel) e.getSource()).getElementAt(i)));
		}

		public void intervalRemoved(ListDataEvent e) {
		}

		public void contentsChanged(ListDataEvent e) {
		}
	};

	public LibraryPanel(ApplicationFrame<?> frame) {
		// Only this public constructor registers the panel with LibraryUtils.mediaMonitor, when
		// there is one.
		this(frame, null);
		if (LibraryUtils.mediaMonitor != null)
			LibraryUtils.mediaMonitor.addLibraryPanel(this);
	}

	/**
	 * A panel that mounted cameras are not added to.
	 *
	 * @param headerKey the key of a header above the list, or null.
	 */
	protected LibraryPanel(ApplicationFrame<?> frame, String headerKey) {
		super(new BorderLayout());
		this.frame = frame;
		JPanel top = new JPanel(new BorderLayout());
		top.add(backButton, BorderLayout.WEST);
		top.add(title, BorderLayout.CENTER);
		top.add(searchField, BorderLayout.EAST);
		if (headerKey != null)
			top.add(new JLabel(Strings.Get(headerKey)), BorderLayout.NORTH);
		add(top, BorderLayout.NORTH);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With horizontal wrap, a visible row count of -1 makes JList fit as many cells per row as
		// the width allows and wrap into as many rows as needed.
		list.setVisibleRowCount(-1);
		list.setCellRenderer(new ListCellRenderer<Object>() {
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				ResourceLabel label = getLabel((ResourceObject) value);
				// The item's single label is reused as its cell, so its colors are set on every
				// paint; it is opaque only when selected, so unselected cells show the list's
				// background.
				label.setOpaque(selected);
				label.setBackground(selected ? l.getSelectionBackground() : Color.white);
				label.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
				return label;
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(addButton, BorderLayout.SOUTH);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object dir = currentDirectory;
				// A folder without a parent, such as a folder of the home, leads back to the home,
				// since populateList treats null as the home.
				populateList(dir instanceof ResourceObject ? ((ResourceObject) dir).getParentObject() : null);
			}
		});
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object o = list.getSelectedValue();
				if (o != null)
					open((ResourceObject) o);
			}
		});
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				refresh();
			}

			public void removeUpdate(DocumentEvent e) {
				refresh();
			}

			// Attribute changes leave the search text as it is, so only inserts and removals
			// relist.
			public void changedUpdate(DocumentEvent e) {
			}
		});
		// Pressed, released and clicked all go to mouse because the popup trigger comes on press
		// on some platforms and on release on others.
		list.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				mouse(e);
			}

			public void mouseReleased(MouseEvent e) {
				mouse(e);
			}

			public void mouseClicked(MouseEvent e) {
				mouse(e);
			}
		});
		// Deferred so that a subclass finishes its constructor before its getHomeObjects override
		// is first called.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	public ApplicationFrame<?> getApplicationFrame() {
		return frame;
	}

	/** What the list shows: "home" or a folder ({@link ResourceObject}). */
	public Object getCurrentDirectory() {
		return currentDirectory;
	}

	/** The items the list shows now. */
	public List<Object> getListedObjects() {
		return model.toList();
	}

	/** Whether the camera (live video capture) may be used in this window. */
	public boolean allowDVCamera() {
		return PreferenceManager.roaming == null || PreferenceManager.roaming.getBoolean("LibraryPanel.allowDVCamera", true);
	}

	/** Adds a folder to the home (as a mounted camera); if unique, one for the same thing goes. */
	public void addSpecialFolder(ResourceObject folder, boolean unique) {
		synchronized (specialFolders) {
			// Walking backwards lets remove(i) run without skipping an entry; with unique false
			// the loop does nothing. Nothing is relisted here, so the folder appears at the next
			// listing of the home.
			for (int i = specialFolders.size() - 1; unique && i >= 0; i--)
				if (specialFolders.get(i).getObject().equals(folder.getObject()))
					specialFolders.remove(i);
			specialFolders.add(folder);
		}
	}

	public void removeSpecialFolder(ResourceObject folder) {
		synchronized (specialFolders) {
			specialFolders.remove(folder);
		}
	}

	/** The folders of the home. */
	protected List<ResourceObject> getHomeObjects() {
		List<ResourceObject> home = new ArrayList<ResourceObject>();
		String docs = SystemConfiguration.mydocuments != null ? SystemConfiguration.mydocuments : System.getProperty("user.home");
		addFolder(home, Directory.MY_DOCUMENTS, docs == null ? null : new File(docs));
		addFolder(home, Directory.DESKTOP, SystemConfiguration.desktop == null ? null : new File(SystemConfiguration.desktop));
		if (Directory.MY_ACTIVITIES.isActive(frame))
			addFolder(home, Directory.MY_ACTIVITIES, LibraryUtils.getMyActivities());
		addFolder(home, Directory.CLIP_ART, MiscFileDialog.findApplicationFolder("Clip Art"));
		addFolder(home, Directory.PHOTOS, MiscFileDialog.findApplicationFolder("Photos"));
		if (Directory.K12SHARE_PROJECTS.isActive(frame)) {
			// Made once and reused, so the same object, and through labels the same label, stays
			// across listings of the home.
			if (k12share == null)
				k12share = new K12ShareLibraryObject.Directory(this, null);
			home.add(k12share);
		}
		synchronized (specialFolders) {
			home.addAll(specialFolders);
		}
		return home;
	}

	private void addFolder(List<ResourceObject> home, Directory d, File folder) {
		// A folder that is null, not an existing directory, or of an inactive kind is left out.
		if (folder != null && folder.isDirectory() && d.isActive(frame))
			home.add(new FileLibraryObject(this, folder, d));
	}

	/** Whether a folder's listing shows the file: folders and files that can be added or played. */
	public boolean accepts(File f) {
		// Hidden and dot-named entries are rejected before anything else, so even a hidden folder
		// is left out.
		if (f.isHidden() || f.getName().startsWith("."))
			return false;
		String suffix = MiscIO.getSuffix(f.getName());
		if (f.isDirectory() || ImageUtilities.accepts(f) || Tech4Learning.getTech4LearningFileFilter().acceptsExtension(suffix))
			return true;
		for (javax.sound.sampled.AudioFileFormat.Type t : AudioSystem.getAudioFileTypes())
			if (t.getExtension().equalsIgnoreCase(suffix))
				return true;
		return false;
	}

	/** Shows a folder (null: the home). May be called on any thread. */
	public void populateList(final Object directory) {
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				// Clearing the search text makes the following refresh list the folder rather than
				// search it.
				currentDirectory = directory == null ? "home" : directory;
				searchField.setText("");
				refresh();
			}
		});
	}

	/** Shows the items of the folder shown (at home, of all folders) whose names hold the text; all for "". */
	public void search(final String text) {
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				searchField.setText(text);
			}
		});
	}

	/** Lists (or searches, when search text is typed) again what the list shows. */
	public void refresh() {
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				task.cancelled = true;
				final Task t = task = new Task();
				final Object dir = currentDirectory;
				final ResourceObject folder = dir instanceof ResourceObject ? (ResourceObject) dir : null;
				model.removeListDataListener(previewStarter);
				// Because each listing gets a fresh model, late results of a superseded thread go
				// to the old model, which the list no longer shows. Moving previewStarter means no
				// previews are made for them.
				model = new SortedListModel(folder == null ? null : folder.getSortOrderForChildren());
				model.addListDataListener(previewStarter);
				list.setModel(model);
				title.setText(folder == null ? Strings.Get("LibraryPanel.home") : folder.getName());
				backButton.setEnabled(folder != null);
				final String text = searchField.getText().trim();
				final SortedListModel lm = model;
				final List<ResourceObject> home = folder == null ? getHomeObjects() : null;
				// At home with no search text the folders are added at once on this thread; every
				// other case reads files or the network, so it runs on a thread of its own.
				if (folder == null && text.length() == 0) {
					for (ResourceObject r : home)
						lm.add(r);
					return;
				}
				new Thread("Library listing") {
					public void run() {
						try {
							if (text.length() == 0)
								folder.listChildren(lm, t);
							else if (folder != null)
								folder.searchChildren(new LibraryQuery(text), lm, true, t);
							else {
								// a file reached from two folders of the home (My Activities is in Documents) is listed once
								Map<Object, ResourceObject> found = new LinkedHashMap<Object, ResourceObject>();
								for (ResourceObject r : home)
									if (r.isResourceContainer() && !(r instanceof K12ShareLibraryObject))
										for (ResourceObject m : r.searchChildren(new LibraryQuery(text), null, true, t))
											found.put(m.getObject(), m);
								FileLibraryObject.publish(new ArrayList<ResourceObject>(found.values()), lm);
							}
						} catch (Exception e) {
							ErrorManager.println(e);
						}
					}
				}.start();
			}
		});
	}

	/** The label of an item (made once for each item). */
	protected ResourceLabel getLabel(ResourceObject r) {
		synchronized (labels) {
			// The lock is held across the check and the put so an item never gets two labels.
			ResourceLabel label = labels.get(r);
			if (label == null)
				labels.put(r, label = r.getResourceLabel());
			return label;
		}
	}

	private void updatePreview(final ResourceLabel label) {
		// Labels already marked updated, folders among them, are skipped.
		if (label.isUpdated())
			return;
		Runnable update = new Runnable() {
			public void run() {
				label.updateIcon();
				// the list keeps the sizes of its cells until its UI is made again
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						list.updateUI();
					}
				});
			}
		};
		// A cached preview is applied at once on the calling thread, since nothing needs reading;
		// a miss is queued on the preview thread because makePreview can read files or the
		// network.
		if (label.isCached())
			update.run();
		else
			previews.execute(update);
	}

	private void mouse(MouseEvent e) {
		int i = list.locationToIndex(e.getPoint());
		// locationToIndex returns the nearest cell even for a point in empty space, so the point
		// must also lie inside that cell's bounds.
		if (i < 0 || !list.getCellBounds(i, i).contains(e.getPoint()))
			return;
		ResourceObject r = (ResourceObject) list.getModel().getElementAt(i);
		ResourceLabel label = getLabel(r);
		if (LibraryUtils.isPopupTrigger(e) && label instanceof LibraryResourceLabel) {
			LocalizedMenuItem[] items = ((LibraryResourceLabel) label).getContextualMenuItems();
			if (items.length == 0)
				return;
			list.setSelectedIndex(i);
			JPopupMenu popup = new JPopupMenu();
			for (LocalizedMenuItem item : items)
				popup.add(item);
			popup.show(list, e.getX(), e.getY());
		} else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
			// The first click of a double click has a count of 1, so it has already reached the
			// label, for example playing a sound, before this opens or adds the item.
			open(r);
		} else {
			label.dispatchEvent(e);
		}
	}

	/** Shows a folder, or adds any other item to the document. */
	public void open(ResourceObject r) {
		if (r.isResourceContainer())
			populateList(r);
		else
			addToDocument(r);
	}

	/**
	 * Adds an item to the window's document, read on a thread of its own, as members of the
	 * canvas shown.
	 */
	public void addToDocument(final ResourceObject r) {
		// The task description is made on the calling thread before the work starts, and finish
		// runs in the finally block whatever happens.
		final TaskDescription td = frame.createTaskDescription(Strings.Get("importingFilesMessage1"), Strings.Get("importingFilesTitle"));
		new Thread("Library: add \"" + r.getName() + "\"") {
			public void run() {
				try {
					// Building members may download to a temporary file through toLocalObject, so
					// it stays off the event dispatch thread. invokeAndWait then adds them on that
					// thread and blocks until they are added.
					final VisualMember[] members = VisualMemberFactory.get().create(toLocalObject(r), td, frame);
					MiscAWT.invokeAndWait(new Runnable() {
						public void run() {
							addMembers(members);
						}
					});
				} catch (Exception e) {
					ErrorManager.println(e);
					td.finish();
					MessageDialog.showErrorDialog(frame, Strings.Get("LibraryPanel.addError", r.getName()));
				} finally {
					td.finish();
				}
			}
		}.start();
	}

	/** What an item's resource is made from: a location other than a local file is copied to a temporary file first. */
	static Object toLocalObject(ResourceObject r) throws Exception {
		Object o = r.getResourceLabel().getObject();
		if (o == null)
			o = r.getObject();
		if (o instanceof FileLocation)
			return ((FileLocation) o).getFile();
		if (!(o instanceof IOLocation))
			return o;
		IOLocation loc = (IOLocation) o;
		// The temporary file gets the location's suffix, or "tmp" when the suffix is empty; a
		// K12ShareProjectLocation gives its extension directly instead of one taken from its name.
		String suffix = loc instanceof K12ShareProjectLocation ? ((K12ShareProjectLocation) loc).getExtension() : MiscIO.getSuffix(loc.getName());
		File temp = FileManager.createTempFile(-1, null, "library", suffix.length() == 0 ? "tmp" : suffix, true);
		MiscIO.write(loc.createInputStream(), temp);
		return temp;
	}

	/** Adds members to the canvas the window shows, centered, as one undoable action. */
	protected void addMembers(VisualMember[] members) {
		VisualCanvas canvas = frame.getCanvas();
		if (canvas == null || members.length == 0)
			return;
		for (VisualMember m : members) {
			java.awt.geom.Rectangle2D b = m.getBounds(true, false);
			// Each member is moved on its own so that its center meets the canvas center. On an
			// 800 by 600 canvas, a member centered at (100, 50) moves by (300, 250), and several
			// members end up stacked at the center.
			m.transform(java.awt.geom.AffineTransform.getTranslateInstance(canvas.getWidth() / 2.0 - b.getCenterX(), canvas
					.getHeight() / 2.0 - b.getCenterY()));
		}
		try {
			// All members go in one AddAction through the action manager, under the canvas; a
			// failure is only logged.
			frame.getActionManager().perform(new AddAction(frame.getActionManager().newActionContext(), new AddNodesPlan(members,
					new TreePosition(canvas, null), null)));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
}
