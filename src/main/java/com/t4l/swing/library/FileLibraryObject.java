/*
 * Models one library folder or file and builds the tree LibraryPanel walks: listChildren wraps
 * each accepted entry in a new FileLibraryObject whose parent is this one, and searchChildren
 * walks those lists recursively. Results reach the Swing list only through publish, which hands
 * them to the event dispatch thread. The calls themselves return their arrays at once to callers
 * on the listing thread. ServerFile items represent media server files and resolve to URLs instead
 * of local files.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A file or folder in the library. A folder lists the files the library can add and its folders;
 * a folder of "My Activities" also lists the media server's files of the folder of its name.
 */
public class FileLibraryObject implements ResourceObject {
	protected final LibraryPanel library;
	private final File file;
	private final LibraryPanel.Directory directory;
	private final FileLibraryObject parent;
	private ResourceLabel label;

	/** A folder of the library's home (or, for other files, an item without a parent). */
	public FileLibraryObject(LibraryPanel library, File file, LibraryPanel.Directory directory) {
		this(library, file, directory, null);
	}

	FileLibraryObject(LibraryPanel library, File file, LibraryPanel.Directory directory, FileLibraryObject parent) {
		this.library = library;
		this.file = file;
		this.directory = directory;
		this.parent = parent;
	}

	public File getFile() {
		return file;
	}

	public Object getObject() {
		return file;
	}

	public String getName() {
		// Folders keep their full localized name; files lose their suffix, so "tree.png" shows and
		// is searched as "tree".
		return isResourceContainer() ? MiscIO.getLocalizedFilename(file) : MiscIO.getFileNameWithoutSuffix(MiscIO
				.getLocalizedFilename(file));
	}

	public ResourceObject getParentObject() {
		return parent;
	}

	public boolean isResourceContainer() {
		return file.isDirectory();
	}

	public LibraryPanel.Directory getDirectory() {
		return directory;
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		List<ResourceObject> children = new ArrayList<ResourceObject>();
		File[] files = file.listFiles();
		// listFiles gives null for a path that is not a readable folder, which the loop treats as
		// empty. Cancellation is checked before each entry, so a superseded listing stops early.
		for (int i = 0; files != null && i < files.length && !cancellable.isCancelled(); i++)
			if (library.accepts(files[i]))
				children.add(new FileLibraryObject(library, files[i], directory, this));
		if (getShouldListServerChildren()) {
			try {
				// Server files come after the local ones; a server failure is logged once and the
				// local entries are still returned.
				for (String name : MediaServer.list(file.getName()))
					children.add(new ServerFile(this, name, MediaServer.getURL(file.getName(), name)));
			} catch (IOException e) {
				ErrorManager.printOnce(e);
			}
		}
		return publish(children, lm);
	}

	/** Adds the items to the list model on the event dispatch thread, and returns them. */
	static ResourceObject[] publish(List<ResourceObject> items, final SortedListModel lm) {
		// The array is made first so the runnable adds a fixed snapshot; the adds run later, after
		// this method has returned.
		final ResourceObject[] array = items.toArray(new ResourceObject[items.size()]);
		if (lm != null && array.length > 0)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (ResourceObject r : array)
						lm.add(r);
				}
			});
		return array;
	}

	public int getChildCount() {
		// Counts every name in the folder, hidden and unaccepted ones included, and no server
		// files, so it need not equal what listChildren returns.
		String[] names = file.list();
		return names == null ? 0 : names.length;
	}

	public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
		List<ResourceObject> found = new ArrayList<ResourceObject>();
		// Children are listed with a null model so nothing shows mid-search; recursive calls pass
		// null too, so only this level publishes the matches, once.
		for (ResourceObject child : listChildren(null, cancellable)) {
			if (cancellable.isCancelled())
				break;
			if (query.matches(child.getName()))
				found.add(child);
			if (recursive && child.isResourceContainer())
				found.addAll(Arrays.asList(child.searchChildren(query, null, true, cancellable)));
		}
		publish(found, lm);
		return found.toArray(new ResourceObject[found.size()]);
	}

	@SuppressWarnings("rawtypes")
	public Comparator getSortOrderForChildren() {
		return SortedListModel.DEFAULT_COMPARATOR;
	}

	public int getWeight() {
		return 0;
	}

	public ResourceLabel getResourceLabel() {
		if (label == null)
			label = new FileLibraryFileLabel(this);
		return label;
	}

	public boolean isMissing() {
		return !file.exists();
	}

	/** Whether listing this folder also lists the media server's files of the folder of its name. */
	public boolean getShouldListServerChildren() {
		// For example, a My Activities folder named Science also lists what the server answers for
		// list/Science.
		return directory == LibraryPanel.Directory.MY_ACTIVITIES && isResourceContainer();
	}

	/** A file of the media server, listed with the files of a folder of the same name. */
	static class ServerFile extends FileLibraryObject {
		private final URL url;

		ServerFile(FileLibraryObject parent, String name, URL url) {
			// The File under the parent folder need not exist; it gives the item its name and the
			// label its cache key, while getObject returns the URL that is read.
			super(parent.library, new File(parent.getFile(), name), parent.getDirectory(), parent);
			this.url = url;
		}

		public Object getObject() {
			return url;
		}

		public boolean isResourceContainer() {
			return false;
		}

		public boolean isMissing() {
			return false;
		}
	}
}
