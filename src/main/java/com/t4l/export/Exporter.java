/*
 * Base of exporters, each holding the window it exports from and a table of properties that says
 * what to export and where. Subclasses supply the export itself, their settings, the name and file
 * suffixes of what they make, and the controls they add to an inspector layout and later refresh.
 */
package com.t4l.export;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.location.IOLocation;

import java.awt.Component;
import java.util.Hashtable;

/**
 * Exports the document of a window in some formats. What to export and how is given by a table
 * of properties (for example "document", "destination", "preferences", "width" and "height").
 */
public abstract class Exporter {
	protected final ApplicationFrame<?> appFrame;
	/**
	 * The caller's table is kept by reference, not copied, so changes the caller makes after
	 * construction are seen here.
	 */
	protected final Hashtable<String, Object> properties;

	public Exporter(ApplicationFrame<?> appFrame, Hashtable<String, Object> properties) {
		this.appFrame = appFrame;
		this.properties = properties;
	}

	/**
	 * Exports the document.
	 *
	 * @param comp the component the export is done for.
	 * @return where the document was exported to.
	 */
	public abstract IOLocation export(Component comp);

	/** @return the settings of this exporter. */
	protected abstract Object getExportSettings();

	/** @return the name of what this exporter makes (for example "Movie"). */
	public abstract String getType();

	/** @return the suffixes of the files this exporter writes. */
	public abstract String[] getExportFormats();

	/** Adds the controls of this exporter's settings to a layout. */
	public abstract void install(InspectorLayout layout);

	/** Brings the controls of this exporter's settings up to date. */
	public abstract void updateControls();
}
