package ru.pelraro.fragments.view;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Behavior for moving up (by Y) a view while a dependent view, such as a snackbar, is being shown
 */
public class MoveUpSnackbarBehavior extends CoordinatorLayout.Behavior<View>
{
	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
	{
		// Only snackbar siblings are treated as dependencies, so only their changes trigger an update.
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
	{
		// Moves the child up by the part of the dependency shown above its resting place. For
		// example, height 100 and translation 30 give -70. The value is clamped to 0, so the child
		// never moves down.
		child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
		return true;
	}
}
