/*
 * Stand-in for Flagstone Transform 2.x's FSLineStyle (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. The 3.0.2 styles it hands on to live in its subclasses.
 */
package com.flagstone.transform;

/** How a shape's outline is drawn. */
public abstract class FSLineStyle {
}
