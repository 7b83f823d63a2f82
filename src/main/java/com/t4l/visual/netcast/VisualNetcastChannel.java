package com.t4l.visual.netcast;

/**
 * A channel of a netcast shown on a canvas: the list of its episodes. Such members play media from the network, so
 * editors that change their geometry (flips, for example) leave them alone.
 */
public interface VisualNetcastChannel {
}
