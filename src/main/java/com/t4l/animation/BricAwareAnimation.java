/*
 * Extends Animation with an indexed list of animated member instances, which
 * ScaledBricAwareAnimation passes on unchanged.
 */
package com.t4l.animation;

import com.t4l.text.effects.BricAnimationGenerator;

/**
 * An animation that also lists its animated members, for export formats (such as Flash) that
 * play them as animations of their own rather than as frames.
 */
public interface BricAwareAnimation extends Animation {

	public int getBricAnimationCount();

	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int index);
}
