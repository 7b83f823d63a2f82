/*
 * Reports and sets whether an object's fill is active.
 */
package com.t4l.awt;

/**
 * Something whose fill can be switched off.
 */
public interface HasOptionalFill {
	public boolean isFillActive();

	public void setFillActive(boolean b);
}
