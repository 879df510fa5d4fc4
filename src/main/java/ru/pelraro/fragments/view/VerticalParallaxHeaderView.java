/*
 * Header container for a parallax effect. setScrollOffset moves every child vertically by half the
 * given offset, so the children travel more slowly than the scrolled content. Translation does not
 * change the layout positions.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class VerticalParallaxHeaderView extends FrameLayout {

    public VerticalParallaxHeaderView(Context context) {
        super(context);
    }

    public VerticalParallaxHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalParallaxHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void translateChildren(int newTranslationY) {
        final float translation = 0.5f;
        // The offset is halved and rounded with Math.round: 101 becomes 51, and -101 becomes -50.
        newTranslationY = Math.round(newTranslationY * translation);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewCompat.setTranslationY(child, newTranslationY);
        }
    }

    public void setScrollOffset(int offset) {
        translateChildren(offset);
    }
}
