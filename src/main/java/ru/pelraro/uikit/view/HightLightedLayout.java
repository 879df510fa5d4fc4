/*
 * LinearLayout that adds the custom state_highlighted to its drawable state while highlighted, so
 * state-list backgrounds can react. setHighlighted rebuilds the state only when the value actually
 * changes.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.CalendarResources;

public class HightLightedLayout extends LinearLayout {

    private boolean highlighted = false;

    public HightLightedLayout(Context context) {
        this(context, null);
    }

    public HightLightedLayout(Context context, AttributeSet attrs) {
        // The two-argument form keeps LinearLayout's own default style.
        super(context, attrs);
    }

    public void setHighlighted(boolean h) {
        if (highlighted != h) {
            highlighted = h;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // The extra slot holds state_highlighted while the layout is highlighted.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            mergeDrawableStates(drawableState, new int[] { CalendarResources.CalendarStyles.state_highlighted });
        }
        return drawableState;
    }

}
