package com.t4l.awt;

/**
 * Marks a fillable object whose fill is made of several fills (for example the cells of a
 * table), so that a change of its fill can only be undone by restoring a copy of the whole
 * object.
 */
public interface HasMultipleFills {
}
