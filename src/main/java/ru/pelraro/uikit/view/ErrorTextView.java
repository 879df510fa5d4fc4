/*
 * FontTextView that adds the custom state_error to its drawable state while it is flagged, so
 * state-list colours or backgrounds can mark an error.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.CalendarResources;

public class ErrorTextView extends FontTextView {
    private static final int[] errorStateSet = new int[] { CalendarResources.CalendarStyles.state_error };
    private boolean error = false;

    public ErrorTextView(Context context) {
        this(context, null);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // The extra slot holds state_error; it stays empty while the error flag is false.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            mergeDrawableStates(drawableState, errorStateSet);
        }
        return drawableState;
    }

    /**
     * The state is rebuilt on every call, even when the value has not changed.
     */
    public void setErrorState(final boolean error) {
        this.error = error;
        refreshDrawableState();
    }
}
