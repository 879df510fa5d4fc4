package ru.pelraro.fragments.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bridelio.android.view.web.MailMessageScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Reveals its single content view from the top edge: the visible height is expandedFraction times
 * the content height, and the content is laid out so its bottom sits at that visible height.
 */
public class ExpandableViewGroup extends ViewGroup implements MailMessageScroller.ScrollingListener {

    private final GestureDetector gestureDetector;

    private final MailMessageScroller scroller;
    private View contentView;
    private List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    private double expandedFraction = 0;
    private boolean attached = false;

    public ExpandableViewGroup(Context context) {
        this(context, null);
    }

    public ExpandableViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scroller = new MailMessageScroller(context, this);
    }

    /**
     * Limits the number of direct children; the last added child becomes the content view
     *
     * @param child child view
     * @param index index to add child with
     * @param params layout parameters of child view
     */
    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        // The check runs after the child is added, so a third child is already attached when the
        // exception is thrown; the last child added always becomes contentView.
        if (getChildCount() > 2) {
            throw new IllegalStateException("only one child is valid for ExpandableViewGroup");
        }
        contentView = child;
    }

    /**
     * When measuring this view ignore height parameters of all of children
     * Work as root view
     *
     * @param widthMeasureSpec  measure specification for view width
     * @param heightMeasureSpec measure specification for view height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int currentWidth = getMeasuredWidth();
        // Height is kept at least 1 so getExpandedHeight never becomes zero through this view's
        // own height.
        final int currentHeight = Math.max(1, getMeasuredHeight());
        setMeasuredDimension(currentWidth, currentHeight);
        final int widthMode = MeasureSpec.AT_MOST;
        final int widthSize = currentWidth;
        final int heightSize = currentHeight;
        // The content gets an UNSPECIFIED height so it can measure taller than this view;
        // scrolling then reveals it only partly.
        contentView.measure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content is placed so its bottom edge equals the visible height; with fraction 0 it
        // sits wholly above the top.
        contentView.layout(0, getVisibleHeight() - contentView.getMeasuredHeight(), r - l, getVisibleHeight());
        notifyListeners();
        if (scroller.isFinished()) {
            // Settling only when no animation runs keeps a relayout from restarting the scroll
            // that is already under way.
            settle();
        }
    }

    /**
     * Overrides scrollTo using the scrollBy
     *
     * @param x position in x direction
     * @param y position in y direction
     */
    @Override
    public void scrollTo(int x, int y) {
        // Only y counts; it is an absolute visible height, turned into a delta against the current
        // one.
        scrollBy(0, y - getVisibleHeight());
    }

    /**
     * Scrolls its content contentView instead of itself
     *
     * @param x scrolling by x
     * @param y scrolling by y
     */
    @Override
    public void scrollBy(int x, int y) {
        // The new visible height is clamped to 0..content height, so expandedFraction stays within
        // 0..1.
        int newVisibleContentHeight = getVisibleHeight() + y;
        if (newVisibleContentHeight < 0) {
            newVisibleContentHeight = 0;
        } else if (newVisibleContentHeight > getContentHeight()) {
            newVisibleContentHeight = getContentHeight();
        }
        // With zero content height this divides by zero and the fraction becomes NaN or infinite.
        expandedFraction = newVisibleContentHeight / (double) getContentHeight();
        int newContentViewTop = newVisibleContentHeight - contentView.getMeasuredHeight();
        // Listeners and redraw fire only when the top really moves, so clamped scrolls past an end
        // stay silent.
        if (contentView.getTop() != newContentViewTop) {
            contentView.offsetTopAndBottom(newContentViewTop - contentView.getTop());
            notifyListeners();
            invalidate();
        }
    }

    private int getContentHeight() {
        return contentView.getHeight();
    }

    private void notifyListeners() {
        for (ProgressListener listener : listeners) {
            // Progress is measured against the expanded height, capped at 1: visible 300 with
            // expanded 200 gives 1.0.
            listener.onProgress(Math.min(1, (float) getVisibleHeight() / getExpandedHeight()));
        }
    }

    public boolean isFullyExpanded() {
        return getVisibleHeight() >= getExpandedHeight();
    }

    public void snapToExpanded() {
        expandedFraction = 1.0;
        // The fraction is set first because getVisibleHeight reads it when the bounds are placed.
        contentView.setTop(getVisibleHeight() - contentView.getMeasuredHeight());
        contentView.setBottom(getVisibleHeight());
    }

    public void animateExpand() {
        scroller.startScroll(0, getVisibleHeight(), 0, getContentHeight() - getVisibleHeight());
    }

    public void animateCollapse() {
        scroller.startScroll(0, getVisibleHeight(), 0, 0 - getVisibleHeight());
    }

    /**
     * Determines the motion operation.
     * If scroll is not finished stops scroller by immediate
     *
     * @param ev current MotionEvent
     * @return {@code true} if the intercept is finished. A touch gesture should begin and all future events
     * are sent to this class {@code false} otherwise.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new touch stops any running animation so the finger takes over from the current
        // position.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // A touch starting below the shown part of the content is left to the views underneath.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getY() > getVisibleHeight()) {
            return false;
        }
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Settles view by passing MotionEvent to GestureDetector.
     * If GestureDetector returns {@code false} for {@link MotionEvent#ACTION_UP} or
     * {@link MotionEvent#ACTION_CANCEL}, the view is settled.
     *
     * @param event MotionEvent to consume
     * @return {@code true} if the event was consumed. {@code false} otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isHandled = false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Down is claimed only inside the visible part, which lets the rest of the gesture
            // come back here.
            if (event.getY() < expandedFraction * getContentHeight()) {
                isHandled = true;
            } else {
                isHandled = false;
            }
        } else {
            isHandled = gestureDetector.onTouchEvent(event);
            if (!isHandled) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A release with no fling snaps the view to an end; an unhandled fling is
                        // not followed by a settle.
                        settle();
                }
            }
        }
        return isHandled;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @SuppressLint("NewApi")
    private boolean isAttachedCompat() {
        // isAttachedToWindow exists only from API 19; older devices use the flag set in the attach
        // callbacks.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? isAttachedToWindow() : attached;
    }

    @Override
    public void onScrollTo(int currentX, int currentY) {
        // Scroller frames that arrive after detach are dropped so a gone view is not moved.
        if (isAttachedCompat()) {
            scrollTo(currentX, currentY);
            // Each finished animation settles again, which does nothing once the height is 0 or
            // expanded.
            if (scroller.isFinished()) {
                settle();
            }
        }
    }

    private int getVisibleHeight() {
        // The visible height comes from the stored fraction, so it scales with the content when it
        // is remeasured.
        return (int) Math.round(expandedFraction * getContentHeight());
    }

    private void settle() {
        int visibleHeight = getVisibleHeight();
        // Anything above 40% of the expanded height snaps open and anything below it snaps shut;
        // exactly 0, 40% or full stays put.
        if (shouldSnapUp(visibleHeight, getExpandedHeight())) {
            scroller.startScroll(0, visibleHeight, 0, getExpandedHeight() - visibleHeight);
        } else if (shouldSnapDown(visibleHeight, getExpandedHeight())) {
            scroller.startScroll(0, visibleHeight, 0, 0 - visibleHeight);
        }
    }

    private int getExpandedHeight() {
        // Expanding never shows more than this view's own height, even when the content is taller.
        return getContentHeight() > getHeight() ? getHeight() : getContentHeight();
    }

    private boolean shouldSnapUp(int visibleHeight, int expandedHeight) {
        return 0.4 * expandedHeight < visibleHeight &&
                visibleHeight < expandedHeight;
    }

    private boolean shouldSnapDown(int visibleHeight, int expandedHeight) {
        return visibleHeight > 0 &&
                visibleHeight < expandedHeight * 0.4;
    }

    public void addListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Scrolls by given form of amount of motion events
         *
         * @param e1        first down motion event
         * @param e2        latest move motion event
         * @param distanceX distance x that user scrolled
         * @param distanceY distance y that user scrolled
         * @return always {@code true}
         * @see GestureDetector.SimpleOnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Finger distance is positive when moving up, so it is negated: dragging down grows
            // the visible height.
            scrollBy(Math.round(distanceX), -Math.round(distanceY));
            return true;
        }

        /**
         * Approximates stop offset by given velocity and decides either we should stop in up-centered
         * or collapsed position by snapping to one of given points. Or we should fling view
         * motion event
         *
         * @param e1                first down motion event
         * @param e2                latest move motion event
         * @param velocityX velocity x that user scrolled
         * @param velocityY velocity y that user scrolled
         * @return always {@code true}
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Positive velocityY means a downward fling, which opens the view here.
            boolean isUp = velocityY > 0;
            int approximateStopOffset = estimateStopOffset(velocityY);
            int visibleHeight = getVisibleHeight();
            int expandedHeight = getExpandedHeight();
            // A snap happens only when the predicted stop and the fling direction agree; otherwise
            // the scroller flings freely.
            if (shouldSnapUp(approximateStopOffset, expandedHeight) && isUp) {
                scroller.startScroll(0, visibleHeight, 0, expandedHeight - visibleHeight);
            } else if (shouldSnapDown(approximateStopOffset, expandedHeight) && !isUp) {
                scroller.startScroll(0, visibleHeight, 0, 0 - visibleHeight);
            } else {
                scroller.fling(0, visibleHeight, 0, Math.round(velocityY), 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
            return true;
        }

        private int estimateStopOffset(float velocityY) {
            // Stop distance is v²/(2a): with v = 1000 px/s and a = 2000 px/s² that is 250 px.
            float approximateOffset = (velocityY * velocityY) / (2 * scroller.getDefaultDeceleration());
            int visibleHeight = getVisibleHeight();
            int modifier = velocityY > 0 ? 1 : -1;
            return visibleHeight + Math.round(modifier * approximateOffset);
        }
    }
}
