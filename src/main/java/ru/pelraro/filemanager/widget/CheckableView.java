/*
 * An ImageView that implements Checkable by adding state_checked to its drawable state while
 * checked, so state-list drawables and tints can show the selection. setChecked and toggle change
 * the flag and refresh the drawable state only when its value actually changes.
 * onCreateDrawableState reserves and fills the extra state slot.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CheckableView", logLevel = Level.V)
public class CheckableView extends ImageView implements Checkable {

    private static final Log log = Log.getLog(CheckableView.class);

    public CheckableView(Context context) {
        this(context, null);
    }

    public CheckableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value again does nothing, which avoids an extra refreshDrawableState
        // and the redraw that follows.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    private boolean checked;

    public void toggle() {
        setChecked(!checked);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks the superclass for one spare slot; mergeDrawableStates writes state_checked into
        // that space.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, new int[]{android.R.attr.state_checked});
        }
        return drawableState;
    }
}
