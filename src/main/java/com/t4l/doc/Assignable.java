package com.t4l.doc;

/**
 * An object that can take on the state of another object of its kind in place, so that
 * references to it stay valid.
 */
public interface Assignable {
	/**
	 * Makes this object a copy of the given one.
	 *
	 * @throws IllegalArgumentException if the object is not of a kind this one can copy.
	 */
	void assign(Object obj);
}
