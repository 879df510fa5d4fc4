/*
 * Keeps this text view from turning pressed while its parent is pressed. A press is accepted only
 * when the parent is not pressed, and un-pressing always goes through. The parent is cast to View.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.uikit.view.FontTextView;

public class IndependentParentStateTextView extends FontTextView {

    public IndependentParentStateTextView(Context context) {
        this(context, null);
    }

    public IndependentParentStateTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public IndependentParentStateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        final View parent = (View) getParent();
        if (!pressed || !parent.isPressed()) {
            super.setPressed(pressed);
        }
    }
}
