/*
 * Animates a double-tap zoom by sending synthetic scale events to an OnScaleGestureListener over
 * DOUBLE_TAP_DURATION milliseconds. Each run() performs one step and reposts itself on the
 * handler, except on the last step. The first call sends onScaleBegin. Later calls made before the
 * duration has elapsed send onScale with an incremental factor. The first call at or after the
 * duration sends onScaleEnd and stops. Every event is a ScaleGestureDetectorDecorator placed at
 * the tap point.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class DoubleTapRunnable implements Runnable {
    private static final float IDENTITY_SCALE = 1.0f;
    /**
     * Animation length in milliseconds, measured against wall-clock time.
     */
    private static final long DOUBLE_TAP_DURATION = 200;

    private final long mStartTimestamp;
    private final Handler mHandler;
    private final Context mContext;
    private final ScaleGestureDetector mScaleGestureDetector;
    private float mX;
    private float mY;
    private final ScaleGestureDetector.OnScaleGestureListener mListener;
    private final float mFinishScaleFactor;
    /**
     * The product of all factors sent so far. It starts at 1.0 and tracks the overall scale the
     * listener has applied.
     */
    private float mCurrentScaleFactor;

    private boolean mIsZoomStarted;

    public DoubleTapRunnable(Context context, Handler handler, MotionEvent e,
            ScaleGestureDetector.OnScaleGestureListener listener,
            float finishScaleFactor, ScaleGestureDetector detector) {
        mContext = context;
        mHandler = handler;
        mX = e.getX();
        mY = e.getY();
        mListener = listener;
        mFinishScaleFactor = finishScaleFactor;
        mScaleGestureDetector = detector;
        // Timing starts at construction, not at the first run, so any delay before the runnable is
        // first posted uses up animation time.
        mStartTimestamp = System.currentTimeMillis();
        mCurrentScaleFactor = IDENTITY_SCALE;
        mIsZoomStarted = false;
    }

    @Override
    public void run() {
        long time = System.currentTimeMillis() - mStartTimestamp;
        if (!mIsZoomStarted) {
            scaleBegin();
        } else if (time < DOUBLE_TAP_DURATION) {
            onScale(time);
        } else {
            onScaleEnd();
        }
    }

    protected void onScaleEnd() {
        // The end event carries an identity factor, so it applies no further scaling.
        ScaleGestureDetectorDecorator detector = getScaleGestureDetectorDecorator(IDENTITY_SCALE);
        mListener.onScaleEnd(detector);
    }

    /**
     * Example: with mFinishScaleFactor 2.0 at time 100, the interpolation of 0.5 is 0.5, so factor
     * is 1.5. If mCurrentScaleFactor is 1.2, the ratio is 1.25 and the current scale becomes 1.5.
     * The listener gets only the per-step ratio. Because the last onScale runs before time reaches
     * 200, the total scale can stop slightly short of mFinishScaleFactor.
     */
    protected void onScale(float time) {
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        float factor = IDENTITY_SCALE
                + interpolator.getInterpolation(time / DOUBLE_TAP_DURATION)
                * (mFinishScaleFactor - IDENTITY_SCALE);
        float ratio = factor / mCurrentScaleFactor;
        mCurrentScaleFactor *= ratio;

        ScaleGestureDetectorDecorator scaleGestureDetectorDecorator =
                getScaleGestureDetectorDecorator(ratio);

        mListener.onScale(scaleGestureDetectorDecorator);

        mHandler.post(this);
    }

    protected void scaleBegin() {
        mIsZoomStarted = true;
        ScaleGestureDetectorDecorator detector = getScaleGestureDetectorDecorator(IDENTITY_SCALE);

        mListener.onScaleBegin(detector);
        // The repost schedules the first onScale step. Without it the animation would stop after
        // the begin event.
        mHandler.post(this);
    }

    /**
     * Each event uses the tap position captured at construction and the current time.
     */
    private ScaleGestureDetectorDecorator getScaleGestureDetectorDecorator(float scaleFactor) {
        return new ScaleGestureDetectorDecorator(mContext, scaleFactor,
                mX, mY, System.currentTimeMillis(), mScaleGestureDetector);
    }

}
