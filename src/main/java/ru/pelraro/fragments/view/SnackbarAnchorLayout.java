/*
 * A LinearLayout that CoordinatorLayout pairs with MoveUpSnackbarBehavior through the class
 * annotation, whenever its layout params set no other behavior.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tormail.mail.ru.R;

@CoordinatorLayout.DefaultBehavior(MoveUpSnackbarBehavior.class)
public class SnackbarAnchorLayout extends LinearLayout {

    public SnackbarAnchorLayout(Context context) {
        this(context, null);
    }

    public SnackbarAnchorLayout(Context context, AttributeSet attrs) {
        // The two-argument constructor passes R.style.Mail_Theme as the third argument of the
        // three-argument one.
        this(context, attrs, R.style.Mail_Theme);
    }

    public SnackbarAnchorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
