package com.bh.price.android.drawer;

import android.view.animation.Interpolator;

/**
 * Smooth interpolator with power of 5. This is similar to Android 3.0+
 * hololight theme animations.
 */
class SmoothInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float t) {
		// Evaluates (t-1)^5 + 1, which starts fast and eases out; for example, t = 0.5 gives
		// 0.96875.
		t -= 1.0f;
		return t * t * t * t * t + 1;
	}

}
