/*
 * Points the Snackbar-avoiding base behavior at the view with id floating_menu_fragment_container
 * inside its child.
 */
package ru.pelraro.fragments.view.behavior;

import android.content.Context;
import android.util.AttributeSet;

import tormail.mail.ru.R;

public class TwoPanelMessagesBehavior extends BaseTwoPanelBehavior {

    public TwoPanelMessagesBehavior(Context context, AttributeSet attrs) {
        super(context, attrs, R.id.floating_menu_fragment_container);
    }
}
