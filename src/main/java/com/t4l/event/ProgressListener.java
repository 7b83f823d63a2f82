package com.t4l.event;

import java.util.EventListener;

/**
 * Listens to the progress of a task (for example how much of a stream has been read).
 */
public interface ProgressListener extends EventListener {

	/** Called when the progress changes. */
	public void stateChanged(ProgressEvent e);
}
