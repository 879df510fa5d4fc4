/*
 * Stand-in for the myTarget SDK (core.utils.UiUtils), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.core.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Unit conversion for one context, and backgrounds with a pressed colour.
 */
public class UiUtils {
    private final DisplayMetrics mMetrics;

    public UiUtils(Context context) {
        mMetrics = context.getResources().getDisplayMetrics();
    }

    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mMetrics));
    }

    public int spToPx(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, mMetrics));
    }

    /**
     * Sets a background of the normal colour that turns to the pressed colour while pressed.
     */
    public static void applyBackground(View view, int color, int pressedColor) {
        final StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        background.addState(new int[]{}, new ColorDrawable(color));
        view.setBackgroundDrawable(background);
    }

    /**
     * The colour made darker (its brightness scaled down by a fifth).
     */
    public static int darken(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
