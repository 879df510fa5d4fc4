/*
 * A ViewPager whose check for scrollable descendants walks the touched view tree itself and asks
 * ScrollCompat whether each hit view can scroll horizontally. A scrollable child can then keep a
 * horizontal drag instead of the pager taking it.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import unnamed.ScrollCompat;

public class ScrollableViewPager extends ViewPager {

    public ScrollableViewPager(Context context) {
        this(context, null);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();

            // Children are visited from last to first, so the topmost child is checked first.
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                // Coordinates are moved into the child's space. Example: x 50 with scrollX 100
                // over a child whose left is 120 becomes child x 30.
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                        canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        // When checkV is false, only the children count and v itself is skipped. -dx is passed
        // because a drag toward positive x scrolls the content the other way.
        if(checkV && ScrollCompat.canScrollHorizontally(v, -dx)) {
            return true;
        }

        return false;
    }
}
