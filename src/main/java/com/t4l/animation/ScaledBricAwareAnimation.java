/*
 * Scales a BricAwareAnimation in the same way as ScaledAnimation. Queries about the animated
 * members go to the source, so they return the source's own instances, unaffected by the scaling
 * transform.
 */
package com.t4l.animation;

import com.t4l.text.effects.BricAnimationGenerator;

/**
 * A {@link ScaledAnimation} of a {@link BricAwareAnimation}: it lists the same animated members.
 */
public class ScaledBricAwareAnimation extends ScaledAnimation implements BricAwareAnimation {

	/** See {@link ScaledAnimation#ScaledAnimation(Animation, boolean, int, int, boolean)}. */
	public ScaledBricAwareAnimation(BricAwareAnimation animation, boolean proportional, int width, int height,
			boolean crop) {
		super(animation, proportional, width, height, crop);
	}

	public int getBricAnimationCount() {
		// The cast holds because the constructor takes only a BricAwareAnimation as the source.
		return ((BricAwareAnimation) animation).getBricAnimationCount();
	}

	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int index) {
		return ((BricAwareAnimation) animation).getBricAnimation(index);
	}
}
