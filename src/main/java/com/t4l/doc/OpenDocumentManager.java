/*
 * Routes files that arrive from outside to registered application classes. Batches that arrive
 * before the first registration wait in pending and are replayed by addDocumentOpener. After that,
 * openDocuments groups each batch by the application whose suffix matches each file name. It then
 * starts one thread per application that constructs it with its files. Both openers and pending
 * are guarded by the openers lock.
 */
package com.t4l.doc;

import com.t4l.Application;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.IOLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the documents that reach the running program from outside, such as the arguments of a
 * later start (see {@link JVMConsolidator}). Each document goes to the application class
 * registered for its product, which opens it in a new window through its <code>File[]</code>
 * constructor.
 */
public class OpenDocumentManager {

	/** A window that opens documents. */
	public interface DocumentFrame {
		/** Opens the document at the location in this window. */
		void open(IOLocation location);
	}

	/**
	 * Insertion order matters: suffixes are tried in registration order, so the first matching
	 * registrar wins, and the first registrar opens the window for an empty batch.
	 */
	private static final Map<Application.Registrar, Class<? extends Application>> openers = new LinkedHashMap<Application.Registrar, Class<? extends Application>>();

	/** Documents that arrived before any application was registered. */
	private static final List<File[]> pending = new ArrayList<File[]>();

	/**
	 * Makes the application class open the documents of the registrar's product (those with
	 * its suffixes). Documents that arrived before are opened now.
	 */
	public static void addDocumentOpener(Application.Registrar registrar, Class<? extends Application> appClass) {
		List<File[]> waiting;
		synchronized (openers) {
			openers.put(registrar, appClass);
			// The waiting batches are copied and cleared under the lock, so each one is replayed
			// once; they are opened after the lock is released.
			waiting = new ArrayList<File[]>(pending);
			pending.clear();
		}
		for (File[] files : waiting)
			openDocuments(files);
	}

	/**
	 * Opens the documents, each with the application of its product; with no documents, the first
	 * application registered opens a new window. Documents of no registered product are reported
	 * and left alone.
	 */
	public static void openDocuments(File[] files) {
		Map<Class<? extends Application>, List<File>> byApplication = new LinkedHashMap<Class<? extends Application>, List<File>>();
		synchronized (openers) {
			if (openers.isEmpty()) {
				// Even an empty batch waits here, so it later yields a new window.
				pending.add(files);
				return;
			}
			if (files.length == 0)
				byApplication.put(openers.values().iterator().next(), new ArrayList<File>());
			for (File file : files) {
				Class<? extends Application> appClass = getOpener(file);
				if (appClass == null) {
					System.err.println("OpenDocumentManager: no application opens \"" + file + "\"");
				} else {
					if (!byApplication.containsKey(appClass))
						byApplication.put(appClass, new ArrayList<File>());
					byApplication.get(appClass).add(file);
				}
			}
		}
		// Applications are constructed outside the lock, each with its files in arrival order.
		for (Map.Entry<Class<? extends Application>, List<File>> entry : byApplication.entrySet())
			open(entry.getKey(), entry.getValue().toArray(new File[entry.getValue().size()]));
	}

	private static Class<? extends Application> getOpener(File file) {
		// Lower-casing makes the match case-insensitive on the file side only: Notes.XYZ matches
		// suffix xyz but never suffix XYZ.
		String name = file.getName().toLowerCase();
		for (Map.Entry<Application.Registrar, Class<? extends Application>> entry : openers.entrySet()) {
			for (String suffix : entry.getKey().getDocumentSuffixes()) {
				// The dot is required, so suffix xyz does not match a name that merely ends in
				// fooxyz.
				if (name.endsWith("." + suffix))
					return entry.getValue();
			}
		}
		return null;
	}

	/** Constructs the application with the files, on a thread of its own. */
	private static void open(final Class<? extends Application> appClass, final File[] files) {
		Thread thread = new Thread("OpenDocumentManager: " + appClass.getSimpleName()) {
			public void run() {
				try {
					// The cast to Object passes the array as the single File[] argument instead of
					// spreading it as varargs; a missing constructor or a failure inside it is
					// logged.
					appClass.getConstructor(File[].class).newInstance((Object) files);
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
