/*
 * Runs a subpanel's request through the subclass hook doExecute, so callers only ever invoke
 * execute and no Exception thrown by the work reaches them: a user cancel ends quietly, and any
 * other failure is reported in an error dialog.
 */
package com.t4l.swing.pm;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorDialog;

import java.util.Map;

/**
 * Carries out what the user asks for in a subpanel of a menu panel, such as an export, with the
 * options the subpanel collected.
 *
 * @param <T> the type of subpanel.
 */
public abstract class SubpanelExecutor<T> {

	/**
	 * Carries out the request. A cancel by the user ends it quietly; any other error is shown to
	 * the user.
	 */
	public void execute(T subpanel, Map<String, Object> options) {
		// The cancel clause comes before the general one, so a cancel is never reported as an
		// error.
		try {
			doExecute(subpanel, options);
		} catch (UserCancelledException e) {
			// nothing to do
		} catch (Exception e) {
			ErrorDialog.show(e, false, true);
		}
	}

	/** Does the work of {@link #execute(Object, Map)}. */
	protected abstract void doExecute(T subpanel, Map<String, Object> options) throws Exception;
}
