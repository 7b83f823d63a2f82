package com.t4l.editor;

import com.t4l.awt.InspectorLayout;

/**
 * Edits the settings of a whole project: an overview of it and its options, each laid out in an
 * inspector (see the project menu's current-project page).
 */
public interface ProjectEditor {

	/** Adds the rows that describe the project. */
	public void addOverviewToInspector(InspectorLayout layout);

	/** Adds the rows of the project's options. */
	public void addOptionsToInspector(InspectorLayout layout);

	/** Shows the project's current values in the controls. */
	public void updateComponents();
}
