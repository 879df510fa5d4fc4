/*
 * Image view that keeps a checked flag, starts out checked, and toggles on each click. The flag is
 * exposed as the platform state_checked, so state-list resources follow it. An optional overlay
 * drawable read from the overlay attribute is drawn over the padded content area and receives the
 * same drawable state. setChecked tags the view, rebuilds its drawable state and calls an
 * OnCheckedChangeListener when one is set, with a flag that blocks nested callbacks.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import ru.pelraro.util.log.Log;

import unnamed.CalendarResources;

public class CheckableImageView extends AppCompatImageView implements Checkable {

    private static final Log log = Log.getLog(CheckableImageView.class);

    /**
     * Starts as true, so a new view already carries state_checked in its first drawable state.
     */
    private boolean checked = true;
    private OnCheckedChangeListener listener;
    /**
     * Set while the listener runs: if the listener calls setChecked, the state still changes but
     * no nested callback is made.
     */
    private boolean notifying;
    private Drawable drawable;

    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.CheckableImageView, 0, 0);
        try {
            this.drawable = typedArray.getDrawable(CalendarResources.StyleableAlert.CheckableImageView_overlay);
            if (this.drawable != null) {
                // Draw passes are enabled only when an overlay exists, because dispatchDraw is
                // where the overlay is painted.
                setWillNotDraw(false);
                // The callback lets the overlay's own invalidations reach this view;
                // verifyDrawable accepts them.
                this.drawable.setCallback(this);
            }
            // The return sits inside try, so the finally block still recycles the array.
            return;
        } finally {
            typedArray.recycle();
        }
    }

    private static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};

    public boolean isChecked() {
        return this.checked;
    }

    public void toggle() {
        setChecked(!this.checked);
    }

    public void setChecked(boolean checked) {
        log.d("setChecked " + checked + " " + this);
        if (this.checked != checked) {
            log.d("setChecked inside " + checked + " " + this);
            if (checked) {
                // The tag holds the current state as a string.
                setTag("checked_tag");
            } else {
                setTag("unchecked_tag");
            }
            this.checked = checked;
            // This rebuilds the state through onCreateDrawableState, then drawableStateChanged
            // passes it to the overlay.
            refreshDrawableState();
            // The flag keeps the listener from being entered again while it is already running.
            if (!this.notifying) {
                this.notifying = true;
                if (this.listener != null) {
                    this.listener.onCheckedChanged(this.checked, this);
                }
                this.notifying = false;
            }
        }
    }

    public boolean performClick() {
        // Toggling before super.performClick means click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    protected void dispatchDraw(Canvas canvas) {
        // Content is drawn first, so the overlay is painted on top of it.
        super.dispatchDraw(canvas);
        if (this.drawable != null) {
            // The overlay fills the padded content area: with padding 10 on every side of a
            // 100x100 view the bounds are 10,10 to 90,90.
            this.drawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            this.drawable.draw(canvas);
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot makes room for state_checked, and mergeDrawableStates fills the first
        // free slot.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.checked) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    protected void drawableStateChanged() {
        log.d("drawableStateChanged " + this);
        super.drawableStateChanged();
        if (this.drawable != null) {
            // Passing the combined state lets a state-list overlay swap its image; invalidate then
            // repaints it.
            this.drawable.setState(getDrawableState());
            invalidate();
        }
    }


    protected boolean verifyDrawable(Drawable drawable) {
        super.verifyDrawable(drawable);
        // Returns true for any drawable, so the overlay's invalidation requests are honoured.
        return true;
    }

    /**
     * Called with the new checked value and the view that changed.
     */
    public interface OnCheckedChangeListener {
        public abstract void onCheckedChanged(boolean checked, View view);
    }
}
