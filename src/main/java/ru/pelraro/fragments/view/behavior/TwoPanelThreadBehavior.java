/*
 * Points the Snackbar-avoiding base behavior at the view with id floating_menu_fragment inside its
 * child.
 */
package ru.pelraro.fragments.view.behavior;

import android.content.Context;
import android.util.AttributeSet;

import tormail.mail.ru.R;

public class TwoPanelThreadBehavior extends BaseTwoPanelBehavior {

    public TwoPanelThreadBehavior(Context context, AttributeSet attrs) {
        super(context, attrs, R.id.floating_menu_fragment);
    }
}
