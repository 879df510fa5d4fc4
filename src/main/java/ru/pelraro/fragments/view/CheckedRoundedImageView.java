/*
 * Rounded image that works as a checkable toggle with an overlay drawable and an optional
 * animation. A click flips the state through applyCheckedState, which can load an animation and
 * delay the overlay's jump to its new state. setChecked refreshes the drawable state, which pushes
 * the checked flag into the overlay, and notifies one listener. The overlay is drawn after the
 * children, over the padded area.
 */
package ru.pelraro.fragments.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;

import unnamed.QuickActionResources;

public class CheckedRoundedImageView extends RoundedImageView implements Checkable {

    private static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};

    /**
     * Starts checked, so a new view shows the overlay in its checked state until told otherwise.
     */
    private boolean checked = true;

    private Drawable checkDrawable;
    private int animationResId;

    private long animationStartTime;

    private CheckListener checkListener;
    private boolean dispatchingChange;

    public CheckedRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    public CheckedRoundedImageView(Context context) {
        this(context, null);
    }

    public CheckedRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray checkArray = context.getTheme().obtainStyledAttributes(attrs, QuickActionResources.Styleable.CHECK_DRAWABLE, 0, 0);
        TypedArray animArray = context.getTheme().obtainStyledAttributes(attrs, QuickActionResources.Styleable.CHECK_ANIMATION, 0, 0);
        try {
            checkDrawable = checkArray.getDrawable(0);
            // -1 marks a missing animation, which playCheckAnimation then skips.
            animationResId = animArray.getResourceId(0, -1);

            if (checkDrawable != null) {
                setWillNotDraw(false);
                // The callback lets the overlay's own invalidations reach this view; drawing is
                // enabled so the overlay is painted.
                checkDrawable.setCallback(this);
            }
        } finally {
            checkArray.recycle();
            animArray.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            // If the listener calls setChecked again, the state still changes but the listener is
            // not re-notified, which prevents recursion.
            if (!dispatchingChange) {
                dispatchingChange = true;
                if (checkListener != null) {
                    checkListener.onCheckChanged(this.checked, this);
                }
                dispatchingChange = false;
            }
        }
    }

    public void applyCheckedState(boolean checked, boolean animate) {
        // When animating, the start time lies 200 ms ahead. Example: at 1000 it becomes 1200, so a
        // jump request at 1100 leaves the overlay to animate its transition.
        animationStartTime = AnimationUtils.currentAnimationTimeMillis() + (animate ? 200 : 0);
        if (animate) {
            // Pre-flipping guarantees setChecked sees a change, so the refresh and notification
            // happen even if the value already matched. Without animation, an equal value is a
            // no-op.
            this.checked = !checked;
            playCheckAnimation();
        }
        setChecked(checked);
    }

    @Override
    public boolean performClick() {
        // The state flips before super runs the click listener, so that listener sees the new
        // value.
        setCheckedAnimated(true);
        return super.performClick();
    }

    public void setCheckedAnimated(boolean animate) {
        applyCheckedState(!isChecked(), animate);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (checkDrawable != null) {
            // The overlay fills the padded content area.
            checkDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            checkDrawable.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one slot for the checked state merged below.
        int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            return mergeDrawableStates(states, CHECKED_STATE_SET);
        }
        return states;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.checkDrawable;
        if (drawable != null) {
            drawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts every drawable, so invalidations from the overlay are honored.
        super.verifyDrawable(who);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Before the start time the overlay is not snapped, letting its state transition play.
        if (AnimationUtils.currentAnimationTimeMillis() >= animationStartTime && checkDrawable != null) {
            checkDrawable.jumpToCurrentState();
        }
    }

    private void playCheckAnimation() {
        if (animationResId != -1) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), animationResId);
            // The animation is attached with setAnimation rather than started here.
            setAnimation(animation);
        }
    }

    public interface CheckListener {
        void onCheckChanged(boolean checked, View view);
    }

}
