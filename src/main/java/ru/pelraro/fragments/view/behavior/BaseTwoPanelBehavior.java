/*
 * Keeps a nested content view clear of any Snackbar in the same CoordinatorLayout. The coordinator
 * reports each Snackbar as a dependency, and on every change the view whose id a subclass supplies
 * is shifted up by the Snackbar's visible height.
 */
package ru.pelraro.fragments.view.behavior;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseTwoPanelBehavior extends CoordinatorLayout.Behavior<View> {

    @IdRes
    private final int contentViewId;

    public BaseTwoPanelBehavior(Context context, AttributeSet attrs, @IdRes int contentViewId) {
        super(context, attrs);
        this.contentViewId = contentViewId;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Example: a 48-pixel Snackbar at translation 0 gives -48 and lifts the content fully;
        // once it has slid down by 48 or more, the result clamps to 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.findViewById(contentViewId).setTranslationY(translationY);
        return true;
    }
}
