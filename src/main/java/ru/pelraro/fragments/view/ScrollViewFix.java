/*
 * A ScrollView that drops touch events it should not handle: events from a pointer other than the
 * first, events whose point hits none of its children, and events whose handling throws
 * IllegalArgumentException inside ScrollView.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ScrollViewFix")
public class ScrollViewFix extends ScrollView {

    public ScrollViewFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewFix(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // An IllegalArgumentException from ScrollView is swallowed, and the method falls
            // through to return false.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The event is reported as not handled
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Ignore actions of non-primary pointers
        if(ev.getAction() >> 8 > 0)
        {
            // The bits above the low 8 of the action hold the pointer index, so any index above 0
            // returns here.
            return false;
        }

        // x holds the event's Y and y its X, so contains(y, x) tests the point (X, Y) against each
        // child's hit rect.
        int x = (int) ev.getY();
        int y = (int) ev.getX();

        for (int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            Rect rect = new Rect();
            v.getHitRect(rect);
            if(rect.contains(y, x))
            {
                return super.dispatchTouchEvent(ev);
            }
        }
        // A touch outside every child, such as on padding, is not dispatched at all.
        return false;
    }
}
