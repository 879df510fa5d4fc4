/*
 * Interpolates two packed ARGB ints channel by channel for property animations.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class ColorEvaluator implements TypeEvaluator {
	private static final ColorEvaluator instance = new ColorEvaluator();

	@Override
	public Object evaluate(float fraction, Object startValue, Object endValue) {
		int startInt = (Integer) startValue;
		int aStart = (startInt >> 24) & 0xff;
		int rStart = (startInt >> 16) & 0xff;
		int gStart = (startInt >> 8) & 0xff;
		int bStart = startInt & 0xff;

		int endInt = (Integer) endValue;
		int aEnd = (endInt >> 24) & 0xff;
		int rEnd = (endInt >> 16) & 0xff;
		int gEnd = (endInt >> 8) & 0xff;
		int bEnd = endInt & 0xff;

		// Each channel moves linearly and is truncated toward the start value. Example: from
		// 0xFF000000 to 0xFFFFFFFF at 0.5, alpha stays 0xFF and red, green and blue each become 0
		// + (int)(255 × 0.5) = 127, giving 0xFF7F7F7F.
		return (aStart + (int) ((aEnd - aStart) * fraction)) << 24
				| (rStart + (int) ((rEnd - rStart) * fraction)) << 16
				| (gStart + (int) ((gEnd - gStart) * fraction)) << 8
				| (bStart + (int) ((bEnd - bStart) * fraction));
	}

}
