/*
 * Defines how actions are queued and how their completion is asked about by action ID. An
 * implementation keeps an action's failure so that a later query or wait rethrows it as an
 * ActionErrorException wrapping the original cause.
 */
package com.t4l.action;

/**
 * Performs actions and tells when an action, named by its ID, is done.
 */
public interface ActionHandler {
	/** Thrown when asking about an action that ended with an error. */
	public static class ActionErrorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ActionErrorException(String actionID, Throwable cause) {
			// The message names the action and the cause keeps the original failure.
			super("The action " + actionID + " failed.", cause);
		}
	}

	/** Queues an action to be performed. */
	void perform(Action action) throws LockedException;

	/** Whether the action is no longer waiting or working (an unknown ID counts as done). */
	boolean isActionDone(String actionID) throws ActionErrorException;

	/** Waits until the action is done; a null ID returns at once. */
	void waitForAction(String actionID) throws ActionErrorException, InterruptedException;
}
