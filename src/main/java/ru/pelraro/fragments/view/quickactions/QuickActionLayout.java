/*
 * Holds the row of action views revealed behind a swiped item. The parent passes its scroll offset
 * to updateShownCount, which fills the row from the adapter's view pool when the offset first
 * turns positive and returns the children to the pool when it drops back to zero. Children are
 * measured at the item width the parent sets and are placed right to left from the right padding
 * edge.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.QuickActionAdapter;

@LogConfig(logLevel = Level.V, logTag = "QuickActionLayout")
public class QuickActionLayout extends ViewGroup {

    private QuickActionAdapter adapter;
    /**
     * Set after the first onMeasure; QuickActionView reads it to decide whether a restored open
     * state can be applied at once or must wait for layout.
     */
    private boolean measured;
    private int itemWidth;
    /**
     * Last offset passed to updateShownCount; only whether it is zero matters.
     */
    private int shownCount;

    public QuickActionLayout(final Context context) {
        this(context, null);
    }

    public QuickActionLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(true);
    }

    public void setAdapter(final QuickActionAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Only the zero and non-zero transitions act: from 0 to any positive value it adds one view
     * per adapter item, and to 0 it removes all children. Other changes only store the value.
     */
    void updateShownCount(final int newShownCount) {
        if (shownCount == 0 && newShownCount > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                addActionView(i);
            }
        } else if (newShownCount == 0 && shownCount != 0) {
            // Removing from the last index down keeps the remaining indices valid while children
            // are detached.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                removeActionView(i);
            }
        }
        shownCount = newShownCount;
    }

    private void addActionView(final int index) {
        final View view = adapter.getViewPool().acquire();
        adapter.bindView(view, index);
        attachClickListener(view);
        // A view fresh from the pool may never have been measured; an unspecified measure gives it
        // a width before it is added.
        if(view.getMeasuredWidth()==0) {
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        addView(view);
    }

    private void removeActionView(final int index) {
        final View view = getChildAt(index);
        removeView(view);
        adapter.getViewPool().release(view);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY)
                    , MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
        }
        int desiredContentWidth = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            desiredContentWidth += child.getMeasuredWidth();
        }
        desiredContentWidth += getPaddingRight();
        final int widthSize;
        // With EXACTLY, the given width is always used. With AT_MOST, it is used only when the
        // children plus padding exceed it; otherwise, including UNSPECIFIED, the content width is
        // kept. Example: AT_MOST 300 with three 88-pixel items and no padding gives 264.
        if (isOverflowed(desiredWidth, widthMode, desiredContentWidth)) {
            widthSize = desiredWidth;
        } else {
            widthSize = desiredContentWidth;
        }
        setMeasuredDimension(widthSize, heightSize);
        measured = true;
    }

    private boolean isOverflowed(final int desiredWidth, final int widthMode, final int desiredContentWidth) {
        return (widthMode == MeasureSpec.EXACTLY)
                || widthMode == MeasureSpec.AT_MOST && desiredContentWidth > desiredWidth;
    }

    public boolean isMeasured() {
        return measured;
    }

    /**
     * The parent must be a QuickActionView, and the child's own listener must sit in its tag as an
     * OnClickListener; both are cast before use, and the parent is notified before the child's
     * listener runs.
     */
    private void attachClickListener(final View elementView) {
        elementView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((QuickActionView) QuickActionLayout.this.getParent()).openActions();
                ((OnClickListener) elementView.getTag()).onClick(elementView);
            }
        });
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int width = r - l;
        final int height = b - t;
        // This is the space beyond the measured width, spread across the children so the row
        // shifts left. Example: width 400, measured 264 and three children give 136 / 3 / 2 ≈ 23
        // pixels of gap before each child.
        float totalWidth = width - getMeasuredWidth();
        int startFrom = width - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            startFrom = layoutChild(0, height, totalWidth, startFrom, i);
        }
    }

    private int layoutChild(final int t, final int height, final float totalWidth, final int startFrom, final int index) {
        final View child = getChildAt(index);
        // The height is capped by the child's measured width, so each child is at most as tall as
        // it is wide; it is then centred vertically.
        final int childHeight = Math.min(height, child.getMeasuredWidth());
        int layoutStartFrom = Math.round(startFrom - totalWidth / getChildCount() / 2f);
        int layoutStartLeft = layoutStartFrom - child.getMeasuredWidth();
        final int layoutStartTop = t + Math.abs(height - childHeight) / 2;
        final int layoutBottom = layoutStartTop + childHeight;
        child.layout(layoutStartLeft, layoutStartTop, layoutStartFrom, layoutBottom);
        // Returning the left edge makes the next child end where this one starts.
        return child.getLeft();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }
}
