/*
 * Wraps a real detector so that a made-up scale step can be handed to scale listeners. The scale
 * factor, focus point and event time are fixed values given when it is built. The time delta and
 * spans are read from the wrapped detector each time they are asked for. The three-argument
 * constructor copies focus and time from the real detector once, when built, so later changes to
 * that detector are not seen.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * A scale step made by the app rather than by fingers (a double-tap zoom, or the start of a pinch
 * handed to the web view): its own scale factor, focus and time over the state of a real
 * detector.
 */
public class ScaleGestureDetectorDecorator extends ScaleGestureDetector {

    private final float mScaleFactor;
    private final float mFocusX;
    private final float mFocusY;
    private final long mEventTime;
    private final ScaleGestureDetector mDetector;

    public ScaleGestureDetectorDecorator(Context context, float scaleFactor, ScaleGestureDetector detector) {
        this(context, scaleFactor, detector.getFocusX(), detector.getFocusY(), detector.getEventTime(), detector);
    }

    public ScaleGestureDetectorDecorator(Context context, float scaleFactor, float focusX, float focusY, long eventTime,
                                         ScaleGestureDetector detector) {
        // The base detector gets a listener that does nothing, and only the overridden getters
        // carry meaning.
        super(context, new SimpleOnScaleGestureListener());
        mScaleFactor = scaleFactor;
        mFocusX = focusX;
        mFocusY = focusY;
        mEventTime = eventTime;
        mDetector = detector;
    }

    @Override
    public float getScaleFactor() {
        return mScaleFactor;
    }

    @Override
    public float getFocusX() {
        return mFocusX;
    }

    @Override
    public float getFocusY() {
        return mFocusY;
    }

    @Override
    public long getEventTime() {
        return mEventTime;
    }

    @Override
    public long getTimeDelta() {
        return mDetector != null ? mDetector.getTimeDelta() : 0;
    }

    @Override
    public boolean isInProgress() {
        return true;
    }

    @Override
    public float getCurrentSpan() {
        return mDetector != null ? mDetector.getCurrentSpan() : 0f;
    }

    @Override
    public float getPreviousSpan() {
        // The value is derived so that current span divided by previous span equals the given
        // factor: a current span of 300 and a factor of 1.5 give 200, since 300 / 200 = 1.5. A
        // factor of 0 returns 0 instead of the infinity a float division would give.
        return mDetector != null && mScaleFactor != 0f ? mDetector.getCurrentSpan() / mScaleFactor : 0f;
    }
}
