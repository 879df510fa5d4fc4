/*
 * Lifts a RelativeLayout child so it stays above a Snackbar shown in the same CoordinatorLayout.
 * The overridden callbacks cast the child to RelativeLayout and delegate to two public methods, so
 * a child of any other type throws ClassCastException.
 */
package ru.pelraro.fragments.view.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FloatingBtnDefaultBehavior extends CoordinatorLayout.Behavior {

    public FloatingBtnDefaultBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependsOnSnackbar(parent, (RelativeLayout) child, dependency);
    }

    public boolean dependsOnSnackbar(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return moveAboveSnackbar(parent, (RelativeLayout) child, dependency);
    }

    public boolean moveAboveSnackbar(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        // Translation minus height, never above zero: the child rises by the Snackbar's visible
        // part and returns to 0 once the Snackbar is fully hidden.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
