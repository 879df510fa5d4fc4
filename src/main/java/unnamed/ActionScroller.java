/*
 * Time-driven scroller: a scroll or fling is started once, then computeScrollOffset is called
 * every frame and the result read through getCurrX and getCurrY. Position is computed from the
 * time since mStartTime, not from the previous frame, so dropped frames simply skip ahead. Scroll
 * mode runs a fixed delta over a duration along the viscous-fluid curve or a supplied
 * interpolator; fling mode follows constant deceleration along the fling direction, clamped to the
 * bounds. setDecelerationFactor re-aims a running fling from the mPassed and position left by the
 * last computeScrollOffset, so it belongs after at least one such call.
 */
package unnamed;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * This class encapsulates scrolling and flinging, with the ability
 * to change the deceleration of a running fling from the current position.
 */
@LogConfig(logLevel = Level.V, logTag = "Scroller")
public class ActionScroller
{

	private static final Log LOG = Log.getLog(ActionScroller.class);
	/**
	 * Duration of the four-argument startScroll, in milliseconds.
	 */
	private static final int DEFAULT_DURATION = 250;
	private static final int SCROLL_MODE = 0;
	/**
	 * mMode holds one of these two and picks the formula computeScrollOffset uses each frame.
	 */
	private static final int FLING_MODE = 1;

	/**
	 * Fixed per instance from screen density; only the fling overload without a factor uses it.
	 */
	private final float mDefaultDeceleration;

	/**
	 * Stretches the curve's input: progress times 8 stays in the lower branch of viscousFluid
	 * below 0.125 and moves to the upper branch above it.
	 */
	private static float sViscousFluidScale = 8.0f;
	private static float sViscousFluidNormalize = 1.0f;
	/**
	 * Null means viscousFluid shapes scroll mode; fling mode never uses it.
	 */
	private final Interpolator mInterpolator;
	private int mMode;

	private int mStartX;
	private int mStartY;
	private int mFinalX;
	private int mFinalY;

	private int mMinX;
	private int mMaxX;
	private int mMinY;
	private int mMaxY;

	private int mCurrX;
	private int mCurrY;
	private long mStartTime;
	private int mDuration;
	/**
	 * 1 / mDuration, so scroll progress is one multiplication per frame.
	 */
	private float mDurationReciprocal;
	/**
	 * The whole displacement of a scroll; fling mode moves by mCoeffX/Y times distance instead.
	 */
	private float mDeltaX;
	private float mDeltaY;
	private boolean mFinished;

	/**
	 * Unit direction of a fling, each velocity component divided by the speed, so their squares
	 * sum to 1 for any nonzero fling.
	 */
	private float mCoeffX = 0.0f;
	private float mCoeffY = 1.0f;
	/**
	 * Speed in px/s along the fling direction; fling sets it from a hypot, so it starts at zero or
	 * above, and setDecelerationFactor lowers it.
	 */
	private float mVelocity;

	/**
	 * Milliseconds since mStartTime at the last computeScrollOffset; setDecelerationFactor depends
	 * on it.
	 */
	private int mPassed = 0;

	/**
	 * Fling deceleration in px/s²; startScroll leaves it as the last fling set it, and
	 * getCurrVelocity reads it in either mode.
	 */
	private float mDeceleration;

	static
	{
		// must be set to 1.0 (used in viscousFluid())
		sViscousFluidNormalize = 1.0f;
		// With the scale still 1, viscousFluid(1) returns its raw value. Storing the reciprocal
		// makes viscousFluid(1) return exactly 1, so a scroll ends at its full delta.
		sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
	}

	/**
	 * Create a Scroller with the specified interpolator. If the interpolator is
	 * null, the default (viscous) interpolator will be used.
	 *
	 * @param context the application's context
	 * @param interpolator the interpolator
	 */
	public ActionScroller(Context context, Interpolator interpolator)
	{
		mFinished = true;
		mInterpolator = interpolator;
		// Android's density is relative to 160 dpi, so this is the screen's pixels per inch, e.g.
		// 480 at density 3.
		final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
		// Deceleration in pixels per second squared. With density 1 and a friction of 0.015, this
		// is 160 * 386.0878 * 0.015 * 10, about 9266 px/s².
		mDefaultDeceleration = ppi // pixels per inch
		    * 386.0878f // g in inches per second squared
		    * ViewConfiguration.getScrollFriction() * 10.0f;
	}

	/**
	 * Create a Scroller with the default (viscous) interpolator.
	 */
	public ActionScroller(Context context)
	{
		this(context, null);
	}

	/**
	 * Returns whether the scroller has finished scrolling.
	 *
	 * @return True if the scroller has finished scrolling, false otherwise.
	 */
	public final boolean isFinished()
	{
		return mFinished;
	}

	/**
	 * Force the finished field to a particular value.
	 *
	 * @param finished The new finished value.
	 */
	public final void forceFinished(boolean finished)
	{
		// Unlike abortAnimation, this leaves the current position where it is, e.g.
		// forceFinished(true) stops a fling short of its end.
		mFinished = finished;
	}

	/**
	 * Returns how long the scroll event will take, in milliseconds.
	 *
	 * @return The duration of the scroll in milliseconds.
	 */
	public final int getDuration()
	{
		// In fling mode this is the time to stop, which setDecelerationFactor and extendDuration
		// can change.
		return mDuration;
	}

	/**
	 * Returns the current X offset in the scroll.
	 *
	 * @return The new X offset as an absolute distance from the origin.
	 */
	public final int getCurrX()
	{
		return mCurrX;
	}

	/**
	 * Returns the current Y offset in the scroll.
	 *
	 * @return The new Y offset as an absolute distance from the origin.
	 */
	public final int getCurrY()
	{
		return mCurrY;
	}

	/**
	 * Returns the current velocity.
	 *
	 * @return The original velocity less the deceleration. Result may be
	 * negative.
	 */
	public float getCurrVelocity()
	{
		// Elapsed time is in milliseconds and is counted from mStartTime, which
		// setDecelerationFactor moves forward. Dividing by 1000 subtracts deceleration times
		// seconds passed.
		return mVelocity - mDeceleration * timePassed() / 1000.0f;
	}

	/**
	 * Returns the start X offset in the scroll.
	 *
	 * @return The start X offset as an absolute distance from the origin.
	 */
	public final int getStartX()
	{
		return mStartX;
	}

	/**
	 * Returns the start Y offset in the scroll.
	 *
	 * @return The start Y offset as an absolute distance from the origin.
	 */
	public final int getStartY()
	{
		return mStartY;
	}

	/**
	 * Returns the final X offset in the scroll.
	 *
	 * @return The final X offset as an absolute distance from the origin.
	 */
	public final int getFinalX()
	{
		return mFinalX;
	}

	/**
	 * Returns the final Y offset in the scroll.
	 *
	 * @return The final Y offset as an absolute distance from the origin.
	 */
	public final int getFinalY()
	{
		return mFinalY;
	}

	/**
	 * Call this when you want to know the new location.
	 * It takes the time elapsed since the start of the scroll into account.
	 *
	 * @return Returns true if the scroller has changed, false if the scroller has finished scrolling.
	 */
	public boolean computeScrollOffset()
	{
		// A finished scroller leaves the current position as it was and reports no change.
		if (mFinished) {
			return false;
		}

		// Kept in a field because setDecelerationFactor reads the elapsed time of the last
		// computed frame.
		mPassed = (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);

		// A zero or negative duration takes the time-up branch on the first call, landing straight
		// on the final position.
		if (mPassed < mDuration) {
			switch (mMode) {
				case SCROLL_MODE:
					// Runs from 0 up to just under 1, since mPassed < mDuration here.
					final float sc = mPassed * mDurationReciprocal;
					// A custom interpolator may return values outside 0..1; the result is not
					// clamped, so the position follows it past the final one until time is up.
					final float x = mInterpolator == null
					    ? viscousFluid(sc)
					    : mInterpolator.getInterpolation(sc);
					// Each frame rounds its own offset from the start, e.g. start 0, delta 100 and
					// curve 0.333 give 33, so rounding errors do not pile up.
					mCurrX = mStartX + Math.round(x * mDeltaX);
					mCurrY = mStartY + Math.round(x * mDeltaY);
					break;
				case FLING_MODE:
					float passedSeconds = mPassed / 1000f;
					// s = v·t − a·t²/2 along the fling direction. For example, 2000 px/s at 8000
					// px/s² after 0.1 s gives 200 − 40 = 160 px.
					float distance = (mVelocity * passedSeconds) -
					    ((mDeceleration * passedSeconds) * passedSeconds / 2.0f);
					LOG.w(distance + " " + (mDuration - mPassed));
					// The same distance is split across the axes by the unit direction, e.g. 160
					// px at (0.6, 0.8) gives 96 and 128.
					mCurrX = mStartX + Math.round(mCoeffX * distance);
					// Positions are clamped to the fling bounds on every frame, not only at the
					// end.
					mCurrX = Math.min(mCurrX, mMaxX);
					mCurrX = Math.max(mCurrX, mMinX);
					mCurrY = mStartY + Math.round(mCoeffY * distance);
					mCurrY = Math.min(mCurrY, mMaxY);
					mCurrY = Math.max(mCurrY, mMinY);
					// Ends the fling early once both axes sit on the pinned final position, for
					// example after hitting a bound before the duration runs out.
					if (mCurrX == mFinalX && mCurrY == mFinalY) {
						mFinished = true;
					}
					break;
				default:
					break;
			}
		} else {
			// Once the duration has passed, snaps to the final position. This call still returns
			// true so the caller applies it; the next call returns false.
			mCurrX = mFinalX;
			mCurrY = mFinalY;
			mFinished = true;
		}
		// Also true on the frame where a fling stops early, so the caller draws that last
		// position.
		return true;
	}

	/**
	 * Start scrolling by providing a starting point and the distance to travel.
	 * The scroll will use the default value of 250 milliseconds for the
	 * duration.
	 *
	 * @param startX Starting horizontal scroll offset in pixels. Positive
	 * numbers will scroll the content to the left.
	 * @param startY Starting vertical scroll offset in pixels. Positive numbers
	 * will scroll the content up.
	 * @param dx Horizontal distance to travel. Positive numbers will scroll the
	 * content to the left.
	 * @param dy Vertical distance to travel. Positive numbers will scroll the
	 * content up.
	 */
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
	}

	/**
	 * Start scrolling by providing a starting point and the distance to travel.
	 *
	 * @param startX Starting horizontal scroll offset in pixels. Positive
	 * numbers will scroll the content to the left.
	 * @param startY Starting vertical scroll offset in pixels. Positive numbers
	 * will scroll the content up.
	 * @param dx Horizontal distance to travel. Positive numbers will scroll the
	 * content to the left.
	 * @param dy Vertical distance to travel. Positive numbers will scroll the
	 * content up.
	 * @param duration Duration of the scroll in milliseconds.
	 */
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		// Starting again during a scroll or fling is allowed: every field scroll mode reads is
		// overwritten here, while the fling bounds stay unused.
		mMode = SCROLL_MODE;
		mFinished = false;
		mDuration = duration;
		mStartTime = AnimationUtils.currentAnimationTimeMillis();
		mPassed = 0;
		mStartX = startX;
		mStartY = startY;
		// Final positions are exact sums, and computeScrollOffset snaps to them once time is up
		// even if the last curve frame fell short.
		mFinalX = startX + dx;
		mFinalY = startY + dy;
		mDeltaX = dx;
		mDeltaY = dy;
		// A zero duration makes this infinite, but computeScrollOffset then takes the time-up
		// branch at once and never uses it.
		mDurationReciprocal = 1.0f / (float) mDuration;
	}

	/**
	 * Start scrolling based on a fling gesture. The distance travelled will
	 * depend on the initial velocity of the fling.
	 *
	 * @param startX Starting point of the scroll (X)
	 * @param startY Starting point of the scroll (Y)
	 * @param velocityX Initial velocity of the fling (X) measured in pixels per
	 * second.
	 * @param velocityY Initial velocity of the fling (Y) measured in pixels per
	 * second
	 * @param minX Minimum X value. The scroller will not scroll past this
	 * point.
	 * @param maxX Maximum X value. The scroller will not scroll past this
	 * point.
	 * @param minY Minimum Y value. The scroller will not scroll past this
	 * point.
	 * @param maxY Maximum Y value. The scroller will not scroll past this
	 * point.
	 * @param decelerationFactor Deceleration.
	 */
	public void fling(
	    int startX, int startY,
	    int velocityX, int velocityY,
	    int minX, int maxX,
	    int minY, int maxY,
	    float decelerationFactor
	)
	{
		// Must be positive: duration and distance both divide by it.
		mDeceleration = decelerationFactor;

		mMode = FLING_MODE;
		mFinished = false;
		// Speed is the length of the velocity vector, e.g. (1200, 1600) gives 2000 px/s.
		mVelocity = (float) Math.hypot(velocityX, velocityY);
		// Time to reach zero velocity, v / a in milliseconds. For example, 2000 px/s at 8000 px/s²
		// gives 250 ms.
		mDuration = (int) (mVelocity * 1000.0f / mDeceleration);
		// The animation clock is the one computeScrollOffset and timePassed read, so all elapsed
		// times agree.
		mStartTime = AnimationUtils.currentAnimationTimeMillis();
		mPassed = 0;
		mStartX = startX;
		mStartY = startY;
		// A zero velocity would make these 0/0, which is NaN. The distance is 0 anyway, so 1 just
		// keeps the math finite.
		mCoeffX = mVelocity == 0f ? 1f : velocityX / mVelocity;
		mCoeffY = mVelocity == 0f ? 1f : velocityY / mVelocity;
		// Stopping distance v² / 2a. For example, 2000² / 16000 = 250 px, split across the axes by
		// mCoeffX and mCoeffY.
		int distance = (int) (mVelocity * mVelocity / (2.0f * mDeceleration));
		// Kept for clamping every frame in computeScrollOffset, not only the final point.
		mMinX = minX;
		mMaxX = maxX;
		mMinY = minY;
		mMaxY = maxY;

		// E.g. 250 px at (0.6, 0.8) gives 150 px on x and 200 px on y before pinning.
		mFinalX = startX + Math.round(distance * mCoeffX);
		// Pin to mMinX <= mFinalX <= mMaxX
		mFinalX = Math.min(mFinalX, mMaxX);
		mFinalX = Math.max(mFinalX, mMinX);

		mFinalY = startY + Math.round(distance * mCoeffY);
		// Pin to mMinY <= mFinalY <= mMaxY
		mFinalY = Math.min(mFinalY, mMaxY);
		mFinalY = Math.max(mFinalY, mMinY);
	}

	/**
	 * Multiplies the current deceleration by the given factor and recomputes
	 * the fling from the current position and velocity.
	 *
	 * @param factor
	 */
	public void setDecelerationFactor(float factor)
	{
		// calculate current velocity according to passed time.
		mVelocity -= mDeceleration * mPassed / 1000f;

		// Only meaningful during a fling after computeScrollOffset has run, since it uses that
		// frame's mPassed and position. The velocity reached at that frame is v0 − a·t.
		final float oldVelocity = mVelocity;

		// A factor above 1 stops sooner and a factor below 1 glides further.
		mDeceleration *= factor;
		// For example, 1000 px/s remaining at 8000 px/s² leaves 125 ms.
		mDuration = (int) (mVelocity * 1000.0f / mDeceleration);

		// Restarting from the last computed position keeps the motion continuous when the curve
		// changes.
		mStartX = mCurrX;
		// Uses mCurrX/Y as set by the last computeScrollOffset, the same frame whose mPassed
		// lowered the velocity above.
		mStartY = mCurrY;
		// For example, 1000² / 16000 gives 62 px beyond the current position.
		int distance = (int) (oldVelocity * oldVelocity / (2.0f * mDeceleration));
		// The direction coefficients stay as they were; only the remaining length changes.
		mFinalX = mStartX + Math.round(distance * mCoeffX);
		// Pin to mMinX <= mFinalX <= mMaxX
		mFinalX = Math.min(mFinalX, mMaxX);
		mFinalX = Math.max(mFinalX, mMinX);

		mFinalY = mStartY + Math.round(distance * mCoeffY);
		// Pin to mMinY <= mFinalY <= mMaxY
		mFinalY = Math.min(mFinalY, mMaxY);
		mFinalY = Math.max(mFinalY, mMinY);

		// start a new calculation at the current time.
		mStartTime += mPassed;
	}

	/**
	 * Start scrolling based on a fling gesture. The distance travelled will
	 * depend on the initial velocity of the fling.
	 *
	 * @param startX Starting point of the scroll (X)
	 * @param startY Starting point of the scroll (Y)
	 * @param velocityX Initial velocity of the fling (X) measured in pixels per
	 * second.
	 * @param velocityY Initial velocity of the fling (Y) measured in pixels per
	 * second
	 * @param minX Minimum X value. The scroller will not scroll past this
	 * point.
	 * @param maxX Maximum X value. The scroller will not scroll past this
	 * point.
	 * @param minY Minimum Y value. The scroller will not scroll past this
	 * point.
	 * @param maxY Maximum Y value. The scroller will not scroll past this
	 * point.
	 */
	public void fling(
	    int startX, int startY,
	    int velocityX, int velocityY,
	    int minX, int maxX,
	    int minY, int maxY
	)
	{
		// Uses the density-based default deceleration computed in the constructor.
		fling(
		    startX, startY,
		    velocityX, velocityY,
		    minX, maxX,
		    minY, maxY,
		    mDefaultDeceleration
		);
	}

	/*
     * Modifies the input for one part of the interpolation curve.
     */
	static float viscousFluid(float x)
	{
		x *= sViscousFluidScale;
		// Both branches meet at x = 1: 1 − (1 − e⁻¹) equals the 1/e that the upper branch starts
		// from.
		if (x < 1.0f) {
			// Lower branch: about x²/2 for small x, which gives the slow start; e.g. progress 0.05
			// becomes x 0.4 and 0.4 − (1 − e^−0.4) ≈ 0.070.
			x -= (1.0f - (float) Math.exp(-x));
		} else {
			final float start = 0.36787944117f;   // 1/e == exp(-1)
			// The upper branch rises from 0 toward 1 and is then mapped onto 1/e..1; at progress
			// 1, x is 8 and the raw value is about 0.9994.
			x = 1.0f - (float) Math.exp(1.0f - x);
			x = start + x * (1.0f - start);
		}
		// The normalizer is the reciprocal of that raw end value, about 1.0006, so progress 1 maps
		// to 1.
		x *= sViscousFluidNormalize;
		return x;
	}

	/**
	 * Stops the animation and moves the current position to the final
	 * scroll values.
	 */
	public void abortAnimation()
	{
		mCurrX = mFinalX;
		mCurrY = mFinalY;
		// The next computeScrollOffset returns false, so the caller must read the end position
		// from getCurrX/Y directly.
		mFinished = true;
	}

	/**
	 * Extend the scroll animation. This allows a running animation to scroll
	 * further and longer, when used with {@link #setFinalX(int)} or {@link #setFinalY(int)}.
	 *
	 * @param extend Additional time to scroll in milliseconds.
	 * @see #setFinalX(int)
	 * @see #setFinalY(int)
	 */
	public void extendDuration(int extend)
	{
		final int passed = timePassed();
		mDuration = passed + extend;
		// Duration counts from the start time, so 100 ms in with extend 200 gives a total of 300
		// ms.
		mDurationReciprocal = 1.0f / mDuration;
		// Reopens a finished scroller, so a scroll that ran out can be extended again with
		// setFinalX or setFinalY.
		mFinished = false;
	}

	/**
	 * Returns the time elapsed since the beginning of the scrolling.
	 *
	 * @return The elapsed time in milliseconds.
	 */
	public int timePassed()
	{
		// Uses the animation clock rather than wall time, the same clock as mStartTime.
		return (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
	}

	/**
	 * Moves the target without restarting the clock; in scroll mode the next frame applies the
	 * curve to the new delta, so the position can jump.
	 */
	public void setFinalX(int newX)
	{
		mFinalX = newX;
		// mDeltaX only drives scroll mode. In a fling this changes only the stop and pin target.
		mDeltaX = mFinalX - mStartX;
		// If the duration has already passed, the next computeScrollOffset snaps straight to the
		// new value.
		mFinished = false;
	}

	public void setFinalY(int newY)
	{
		mFinalY = newY;
		mDeltaY = mFinalY - mStartY;
		mFinished = false;
	}

	/**
	 * Returns the deceleration value used for this scroller's fling animation.
	 *
	 * @return float
	 */
	public float getDefaultDeceleration()
	{
		return mDefaultDeceleration;
	}
}
