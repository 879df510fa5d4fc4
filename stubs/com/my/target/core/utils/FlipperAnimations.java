/*
 * Stand-in for the myTarget SDK (core.utils.FlipperAnimations), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.core.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The fade in and fade out of a view flipper's pages.
 */
public class FlipperAnimations {
    private static final long DURATION = 500;

    public static Animation createInAnimation() {
        final Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(DURATION);
        return animation;
    }

    public static Animation createOutAnimation() {
        final Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(DURATION);
        return animation;
    }
}
