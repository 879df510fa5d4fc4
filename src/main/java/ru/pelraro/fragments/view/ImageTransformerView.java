/*
 * Shows one drawable under a transform matrix and lets the user pan, pinch-zoom, double-tap zoom
 * and fling it. Touch events go to a GestureDetector and a ScaleGestureDetector. Their listeners
 * change mTransformMatrix through translate, scale and the posted FlingAction and ZoomAction
 * runnables, and onDraw concatenates that matrix before drawing. mTransformRect is mOriginRect,
 * the drawable's intrinsic bounds, mapped through the matrix; it must be refreshed after matrix
 * changes because scroll bounds, border checks and fling limits read it. init fits the image to
 * the view and records that fit scale as the minimum.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import unnamed.ActionScroller;
import unnamed.MotionEvents;

public class ImageTransformerView extends View {

    /**
     * Target scale of a double tap; pinches that would grow the image past it are ignored.
     */
    private static final float MAX_SCALE = 4.0f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private final ActionScroller mScroller;
 
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling so the new touch takes over; returning true here is what lets
            // the detector go on to report scroll, fling and tap events for this gesture.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            performClick();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // The double-tap callback also sees the second tap's down and move events, so acting
            // only on ACTION_UP zooms once per double tap. Between minimum and maximum it zooms to
            // MAX_SCALE around the tap; at or above the maximum, or below the minimum, it zooms
            // back to the minimum around the view center. Example: minimum 0.5, current 0.5, tap
            // at (300, 200) gives zoomTo(4, 300, 200).
            if (e.getAction() == MotionEvent.ACTION_UP) {
                float currentScale = getCurrentScale();
                float x = e.getX();
                float y = e.getY();
                if (currentScale >= getMinScale() && currentScale < MAX_SCALE) {
                    zoomTo(MAX_SCALE, x, y);
                } else {
                    zoomTo(getMinScale(), getWidth() / 2.f, getHeight() / 2.f);
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean isMove = false;
            if (mDrawable != null) {
                ViewParent parent = getParent();
                // When the image cannot move any further in this horizontal direction, the parent
                // may intercept again and the event is not consumed, so the parent can take over
                // the gesture.
                if (parent != null && canScrollHorizontally((int) distanceX)) {
                    parent.requestDisallowInterceptTouchEvent(true);
                } else if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                    return isMove;
                }
                // The clamped deltas keep the image edges from leaving the view edges. The rect is
                // refreshed afterward because the next scroll event reads it.
                translate(calcBoundsX(distanceX), calcBoundsY(distanceY));
                refreshTransformRect();
                isMove = true;
            }
            return isMove;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // FlingAction takes its start offset and limits from the transform rect, so the rect
            // is brought up to date first.
            refreshTransformRect();
            fling(velocityX, velocityY);
            return true;
        }
    };


    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean isScaled = true;
            if (mDrawable == null) {
                isScaled = false;
            } else {

                float scaleFactor = detector.getScaleFactor();
                // Pinches beyond the limits are dropped but still reported as handled, so the
                // detector discards that movement instead of accumulating it.
                if ((getCurrentScale() >= MAX_SCALE && scaleFactor >= 1)
                        || (getCurrentScale() <= getMinScale() && scaleFactor < 1)) {
                    return isScaled;
                }
                // clampScale reads mTransformRect, so the rect must match the matrix before
                // scaling.
                refreshTransformRect();
                scale(clampScale(detector.getScaleFactor()), detector.getFocusX(), detector.getFocusY());
            }
            return isScaled;
        }

        private float clampScale(float factor) {
            // Limits the factor to 0.1–5. If the scaled larger side would then be shorter than the
            // view's shorter side, it returns the factor that makes the two equal. Example: larger
            // side 800, view shorter side 1000, factor 1.1 gives 880 < 1000, so the method returns
            // 1000 / 800 = 1.25.
            float scale = Math.max(0.1f, Math.min(factor, 5.0f));
            float currentSize = getFittedSide(mTransformRect) * scale;
            return currentSize < getSize() ? getSize() / getFittedSide(mTransformRect) : scale;
        }
    };
 
    public ImageTransformerView(Context context) {
        this(context, null);
    }

    public ImageTransformerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTransformerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) { // software rendering on API 17 and below
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mTransformMatrix = new Matrix();
        mOriginRect = new RectF();
        mTransformRect = new RectF();
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
        mScroller = new ActionScroller(getContext());
    }
 
    private Drawable mDrawable;
    private Matrix mTransformMatrix;
    private float mMinScale;
    private RectF mOriginRect;
    private RectF mTransformRect;
 
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The non-short-circuit | makes both detectors see every event; with || the scale detector
        // would miss each event the gesture detector handled.
        return mGestureDetector.onTouchEvent(event) | mScaleDetector.onTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // A positive direction requires the right edge to lie past the view's width, a negative
        // one requires the left edge to lie past 0, and a zero direction checks neither; the
        // answer is false at exactly the minimum scale. The ±1 with rounding ignores a sub-pixel
        // overhang: with right 1080.4 and width 1080, round(1079.4) = 1079, so the result is
        // false.
        return (direction > 0 ? canScrollToRight() : true)
                && (direction < 0 ? canScrollToLeft() : true) && getCurrentScale() != getMinScale();
    }

    private boolean canScrollToRight() {
        return Math.round(getTransformRect().right - 1) > getWidth();
    }

    private boolean canScrollToLeft() {
        return Math.round(getTransformRect().left + 1) < 0;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return (direction > 0 ? canScrollToBottom() : true) && (direction < 0 ? canScrollToTop() : true) 
                && getCurrentScale() != getMinScale();
    }

    private boolean canScrollToTop() {
        return getTransformRect().top < 0;
    }

    private boolean canScrollToBottom() {
        return getTransformRect().bottom > getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The image is re-fitted only on a real size change, because init discards the current
        // zoom and pan.
        if (w != oldw || h != oldh) {
            init();
        }
    }

    protected void drawContent(Canvas canvas) {
        // Bounds are the intrinsic size because the matrix maps from intrinsic coordinates
        // (mOriginRect) into the view.
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        canvas.save();
        canvas.concat(mTransformMatrix);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null) {
            drawContent(canvas);
        }
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        clearData();
        resumeDrawable(drawable);
    }
    
    /**
     * The drawable must be non-null, since its intrinsic size is read. While the view has no
     * width, fitting waits for onSizeChanged and the matrix is left as it is.
     */
    public void resumeDrawable(Drawable drawable) {
        mDrawable = drawable;
        mOriginRect.set(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        if (getWidth() != 0) {
            init();
        }
        invalidate();
    }

    public void rotate(float degrees) {
        rotate(degrees, 0, 0);
    }

    public void rotate(float degrees, float x, float y) {
        mTransformMatrix.postRotate(degrees, x, y);
        invalidate();
    }

    public void scale(float scale) {
        scale(scale, 0.f, 0.f);
    }

    public void scale(float scale, float focusX, float focusY) {
        // After scaling around the focus, moveToCenter re-centers or clamps the image and animates
        // back to the minimum scale if it dropped below it.
        mTransformMatrix.postScale(scale, scale, focusX, focusY);
        refreshTransformRect();
        moveToCenter();
        invalidate();
    }

    public void translate(float x, float y) {
        mTransformMatrix.postTranslate(x, y);
        invalidate();
    }

    public void restore() {
        restoreTransformMatrix();
        invalidate();
    }

    /**
     * Shorter side of the view; clampScale uses it as the smallest size the image's larger side
     * may shrink to.
     */
    public float getSize() {
        return getHeight() > getWidth() ? getWidth() : getHeight();
    }

    public boolean canFullScreenResize() {
        return isHorizontal() || (isResizable() && isVerticalDrawable());
    }

    private boolean isVerticalDrawable() {
        return getDrawable() != null && getDrawable().getIntrinsicHeight() > getDrawable().getIntrinsicWidth();
    }

    private boolean isHorizontal() {
        return getHeight() < getWidth();
    }

    private boolean isResizable() {
        return getCurrentScale() == getMinScale() && getTransformRect().height() == getHeight();
    }

    private float calcBoundsX(float dX) {
        RectF imageRect = getTransformRect();
        RectF viewRect = getBorderRect();

        float boundsX = dX;
        // dX is the detector's scroll distance, which is opposite in sign to the content movement,
        // so the result is negated. An image no wider than the view does not move sideways.
        // Example: left -30, dX -50 (finger moves right 50): -30 + 50 = 20 > 0, so boundsX becomes
        // -30 and the method returns 30, which puts the left edge exactly at 0.
        if (imageRect.width() <= viewRect.width()) {
            boundsX = 0;
        } else {
            if (imageRect.left - dX > viewRect.left) {
                boundsX = imageRect.left - viewRect.left;
            }

            if (imageRect.right - boundsX < viewRect.right) {
                boundsX = imageRect.right - viewRect.right;
            }
        }
        return -boundsX;
    }

    private float calcBoundsY(float dY) {
        RectF imageRect = getTransformRect();
        RectF viewRect = getBorderRect();

        float boundsY = dY;
        // Same clamping as calcBoundsX, on the vertical axis.
        if (imageRect.height() <= viewRect.height()) {
            boundsY = 0;
        } else {
            if (imageRect.top - dY > viewRect.top) {
                boundsY = imageRect.top - viewRect.top;
            }

            if (imageRect.bottom - boundsY < viewRect.bottom) {
                boundsY = imageRect.bottom - viewRect.bottom;
            }
        }

        return -boundsY;
    }

    //protected methods
    protected RectF getBorderRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    protected Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    protected void setTransformMatrix(Matrix transformMatrix) {
        // The values are copied into the view's own matrix and then clamped to the borders, so the
        // matrix passed in is not held by the view.
        mTransformMatrix.set(transformMatrix);
        refreshTransformRect();
        checkBorders();
        invalidate();
    }

    protected RectF getTransformRect() {
        return mTransformRect;
    }

    protected RectF getOriginRect() {
        return mOriginRect;
    }

    protected void clearData() {
        mTransformMatrix.reset();
    }

    protected float getFittedSide(RectF imageRect) {
        // This returns the larger side; clampScale compares it to the view's shorter side.
        return Math.max(Math.abs(imageRect.top - imageRect.bottom), Math.abs(imageRect.right - imageRect.left));
    }

    protected void setStartSize() {
        mTransformMatrix.set(getFullScreenMatrix());
    }

    protected void moveToCenter() {
        checkBorders();
        restoreStartScale();
    }

    protected void fling(float velocityX, float velocityY) {
        FlingAction action = new FlingAction();
        action.fling(getWidth(), getHeight(), (int) velocityX, (int) velocityY);
        post(action);
    }

    protected Matrix getFullScreenMatrix() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        int intrinsicWidth = getDrawable() != null ? getDrawable().getIntrinsicWidth() : 0;
        int intrinsicHeight = getDrawable() != null ? getDrawable().getIntrinsicHeight() : 0;

        Matrix matrix = new Matrix();
        // ScaleToFit.CENTER keeps the aspect ratio, fits the drawable inside the view and centers
        // it. Example: a 2000x1000 drawable in a 1000x1000 view gets scale 0.5 and a y offset of
        // 250. Without a drawable, the source rect is empty.
        matrix.setRectToRect(new RectF(0, 0, intrinsicWidth, intrinsicHeight), new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        return matrix;

    }
    
    private void init() {
        if (mDrawable != null) {
            setStartSize();
            refreshTransformRect();
            saveMinScale();
        }
    }

    private void restoreTransformMatrix() {
        if (mDrawable != null) {
            mTransformMatrix.reset();
            mTransformMatrix.set(getFullScreenMatrix());
        }
    }

    private float getCurrentScale(Matrix matrix) {
        float[] m = new float[9];
        matrix.getValues(m);
        // Index 0 is MSCALE_X and index 3 is MSKEW_Y, so their hypotenuse is the x-axis scale even
        // under rotation. Example: scale 2 rotated 90° gives m[0] = 0 and m[3] = 2, which yields
        // 2.
        return (float) (Math.hypot(m[0], m[3]));
    }

    private float getCurrentScale() {
        return getCurrentScale(mTransformMatrix);
    }

    private void restoreStartScale() {
        if (getCurrentScale() < getMinScale()) {
            zoomTo(getMinScale(), getWidth() / 2.f, getHeight() / 2.f);
        }
    }

    private void refreshTransformRect() {
        mTransformMatrix.mapRect(mTransformRect, mOriginRect);
    }

    private float getActiveX(MotionEvent ev) {
        return MotionEvents.getX(ev, 0);
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // Animates from the current scale; ZoomAction steps toward the target one frame at a time.
        post(new ZoomAction(getCurrentScale(), scale, focusX, focusY));
    }

    protected void checkBorders() {
        // On each axis an image smaller than the view is centered; a larger one only has a gap at
        // one edge closed. Example: width 500 in a 1000-wide view with left 100 gives tranX = 250
        // − 100 = 150.
        float tranX = 0, tranY = 0;
        float imageHeight = mTransformRect.height();
        float imageWidth = mTransformRect.width();

        int screenWidth = getWidth();
        if (imageWidth <= screenWidth) {
            tranX = (screenWidth - imageWidth) / 2 - mTransformRect.left;
        } else {
            if (mTransformRect.left >= 0) {
                tranX = -mTransformRect.left;
            } else if (mTransformRect.right <= screenWidth) {
                tranX = screenWidth - mTransformRect.right;
            }
        }

        int screenHeight = getHeight();
        if (imageHeight <= screenHeight) {
            tranY = (screenHeight - imageHeight) / 2 - mTransformRect.top;
        } else {
            if (mTransformRect.top >= 0) {
                tranY = -mTransformRect.top;
            } else if (mTransformRect.bottom <= screenHeight) {
                tranY = screenHeight - mTransformRect.bottom;
            }
        }

        mTransformMatrix.postTranslate(tranX, tranY);
        refreshTransformRect();
    }

    private float getMinScale() {
        return mMinScale;
    }

    private void saveMinScale() {
        // The minimum is the scale of the fit-to-view matrix, so zoomed-out limits and double-tap
        // reset return to the fitted size.
        mMinScale = getCurrentScale(getFullScreenMatrix());
    }

    class FlingAction implements Runnable {

        private int mCurrentX, mCurrentY;

        public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
            RectF rect = getTransformRect();
            if (rect == null) {
                return;
            }

            // Scroller positions are the view's offset into the image (offset = −left), with a
            // range of 0 to the excess size. On an axis where the image fits, min and max equal
            // start, which locks that axis. Example: width 3000, left −500, view 1000 gives start
            // 500 and a range of 0..2000.
            int startX = Math.round(-rect.left);
            int minX, maxX, minY, maxY;

            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                minX = maxX = startX;
            }

            int startY = Math.round(-rect.top);
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }

            mCurrentX = startX;
            mCurrentY = startY;

            // If we actually can move, fling the scroller
            if (startX != maxX || startY != maxY) {
                // Velocities are negated because the offset grows as the image moves the opposite
                // way.
                mScroller.fling(startX, startY, -velocityX, -velocityY, minX, maxX, minY, maxY);
            }
        }

        @Override
        public void run() {
            // Each frame translates by the change in offset, then reposts itself until the
            // scroller reports that it has finished.
            if (mScroller.computeScrollOffset()) {
                int newX = mScroller.getCurrX();
                int newY = mScroller.getCurrY();

                translate(mCurrentX - newX, mCurrentY - newY);
                refreshTransformRect();

                mCurrentX = newX;
                mCurrentY = newY;

                ViewCompat.postOnAnimation(ImageTransformerView.this, this);
            }
        }
    }

    class ZoomAction implements Runnable {

        private static final float SCALE_INCREASE = 1.1f;
        private static final float SCALE_COMPRESSION = 0.9f;

        private final float mFocusX, mFocusY;
        private final float mDeltaScale;
        private final float mCurrentZoom;

        public ZoomAction(float defaultScale, float zoom, float focusX, float focusY) {
            mCurrentZoom = zoom;
            this.mFocusX = focusX;
            this.mFocusY = focusY;
            // Steps 10% per frame up or down, depending on whether the target scale (held in
            // mCurrentZoom) is above the starting scale.
            mDeltaScale = defaultScale < zoom ? SCALE_INCREASE : SCALE_COMPRESSION;
        }

        @Override
        public void run() {
            scale(mDeltaScale, mFocusX, mFocusY);
            float currentZoom = getCurrentScale();
            // The zoom keeps stepping until it reaches or passes the target, then applies one
            // correcting scale to land exactly on it. Example: from 1 to 4, fifteen steps give
            // 1.1^15 ≈ 4.18, and the correction is 4 / 4.18 ≈ 0.957.
            if (mDeltaScale > 1f && currentZoom < mCurrentZoom || mDeltaScale < 1f && mCurrentZoom < currentZoom) {
                ViewCompat.postOnAnimation(ImageTransformerView.this, this);
            } else {
                float correction = mCurrentZoom / currentZoom;
                scale(correction, mFocusX, mFocusY);
            }
        }
    }
}
