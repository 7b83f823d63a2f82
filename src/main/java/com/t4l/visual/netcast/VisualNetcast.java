package com.t4l.visual.netcast;

/**
 * A netcast (a published series of episodes) shown on a canvas. Such members play media from the network, so
 * editors that change their geometry (flips, for example) leave them alone.
 */
public interface VisualNetcast {
}
