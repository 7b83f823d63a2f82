package com.t4l.animation;

/**
 * Reads the frames of a movie file; a {@link MovieToolkit} that can read a file makes one.
 */
public interface FrameImporter {
}
