package com.t4l.swing;

import javax.swing.JComponent;

/**
 * A panel previewing a document's page, which works in one of several modes (plain viewing and
 * editing, playback, drawing tools ...). Changing the mode fires the property "mode".
 */
public abstract class ScrollablePreview extends JComponent {
	private static final long serialVersionUID = 1L;

	/** A mode of working in a preview. */
	public static class WorkspaceMode {
		private final String name;

		public WorkspaceMode(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/** Viewing and editing. */
	public static final WorkspaceMode DEFAULT_MODE = new WorkspaceMode("default");

	private WorkspaceMode mode = DEFAULT_MODE;

	public WorkspaceMode getMode() {
		return mode;
	}

	public void setMode(WorkspaceMode mode) {
		WorkspaceMode old = this.mode;
		this.mode = mode;
		firePropertyChange("mode", old, mode);
	}
}
