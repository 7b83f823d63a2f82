package com.t4l;

/**
 * A task that can be cancelled. Long operations poll {@link #isCancelled()} and stop (usually by
 * throwing {@link UserCancelledException}) once it returns <code>true</code>.
 */
public interface Cancellable {

	/** @return whether this task has been cancelled. */
	public boolean isCancelled();
}
