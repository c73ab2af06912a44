/*
 * Eases animation progress along half a sine wave, slow at both ends.
 */
package com.bh.price.android.drawer;

import android.view.animation.Interpolator;

/**
 * Sinusoidal function interpolator.
 */
class SinusoidalInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		// An input of 0 gives 0, 0.5 gives 0.5 and 1 gives 1.
		return (float) (0.5f + Math.sin(input * Math.PI - Math.PI / 2) * 0.5f);
	}

}
