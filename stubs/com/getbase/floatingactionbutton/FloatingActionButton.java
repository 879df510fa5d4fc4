/*
 * Stand-in for the app's fork of getbase's FloatingActionButton (the served 1.10.1 has other
 * member names), written from the app's callers (ReplyMenuFragment): a round button with an icon,
 * a title shown as its label in a FloatingActionsMenu, and normal, pressed and disabled colours.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

public class FloatingActionButton extends ImageButton {
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private int mColorNormal = Color.DKGRAY;
    private int mColorPressed = Color.GRAY;
    private int mColorDisabled = Color.LTGRAY;
    private int mRippleColor = Color.TRANSPARENT;
    private boolean mStrokeVisible = true;
    private int mSize = SIZE_NORMAL;
    private String mTitle;
    private TextView mLabel;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateBackground();
    }

    /** Sets the title, shown by the menu as the button's label. */
    public void a(String title) {
        mTitle = title;
        if (mLabel != null) {
            mLabel.setText(title);
        }
    }

    /** Sets the icon. */
    public void a(Drawable icon) {
        setImageDrawable(icon);
    }

    /** Sets the size, SIZE_NORMAL or SIZE_MINI. */
    public void a(int size) {
        mSize = size;
        requestLayout();
    }

    /** Sets the normal colour from a colour resource. */
    public void b(int colorResId) {
        mColorNormal = getResources().getColor(colorResId);
        updateBackground();
    }

    /** Sets the pressed colour from a colour resource. */
    public void d(int colorResId) {
        mColorPressed = getResources().getColor(colorResId);
        updateBackground();
    }

    /** Sets the disabled colour from a colour resource. */
    public void g(int colorResId) {
        mColorDisabled = getResources().getColor(colorResId);
        updateBackground();
    }

    /** Sets the ripple colour. */
    public void f(int color) {
        mRippleColor = color;
        updateBackground();
    }

    /** Shows or hides the thin outline around the button. */
    public void b(boolean strokeVisible) {
        mStrokeVisible = strokeVisible;
        updateBackground();
    }

    void setLabel(TextView label) {
        mLabel = label;
        label.setText(mTitle);
    }

    TextView getLabel() {
        return mLabel;
    }

    private int getDiameter() {
        final float density = getResources().getDisplayMetrics().density;
        return Math.round((mSize == SIZE_MINI ? 40 : 56) * density);
    }

    /**
     * This stub measures the bare circle: 56dp, or 40dp for SIZE_MINI, so 112px square at density
     * 2. The getbase button also adds room around the circle for the drop shadow it draws, and
     * this stub draws no shadow.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int diameter = getDiameter();
        setMeasuredDimension(diameter, diameter);
    }

    private GradientDrawable circle(int color) {
        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        if (mStrokeVisible) {
            circle.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), Color.argb(0x22, 0, 0, 0));
        }
        return circle;
    }

    private void updateBackground() {
        final StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, circle(mColorDisabled));
        states.addState(new int[]{android.R.attr.state_pressed}, circle(mColorPressed));
        states.addState(new int[]{}, circle(mColorNormal));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mRippleColor != Color.TRANSPARENT) {
            setBackground(new RippleDrawable(ColorStateList.valueOf(mRippleColor), states, null));
        } else {
            setBackgroundDrawable(states);
        }
    }
}
