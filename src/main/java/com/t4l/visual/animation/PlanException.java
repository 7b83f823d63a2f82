/*
 * Carries the plan that broke a rule, one time in seconds and a LocalizedString. The Exception
 * message is fixed from the text when the exception is built, while getLocalizedMessage asks the
 * LocalizedString again on each call.
 */
package com.t4l.visual.animation;

import com.t4l.i18n.LocalizedString;

/**
 * A way in which a plan breaks the animation rules, with the time in the animation where it
 * happens.
 */
public class PlanException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The plan that breaks the rules. */
	protected final Plan plan;
	private final double time;
	private final LocalizedString message;

	public PlanException(double time, Plan plan, LocalizedString message) {
		super(message.getLocalizedText());
		this.time = time;
		this.plan = plan;
		this.message = message;
	}

	/**
	 * @param key the key of the message in the strings file.
	 */
	public PlanException(double time, Plan plan, String key) {
		// Wraps the key in a LocalizedString.Basic so both constructors share the same field
		// setup.
		this(time, plan, new LocalizedString.Basic(key));
	}

	public Plan getPlan() {
		return plan;
	}

	/** The times (seconds) at which the problem shows. */
	public double[] getTimes() {
		// Returns a new one-element array on each call, so callers may change it without touching
		// this exception.
		return new double[] { time };
	}

	@Override
	public String getLocalizedMessage() {
		return message.getLocalizedText();
	}
}
