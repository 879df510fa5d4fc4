/*
 * Builds a plain preference that always has the MailPreference style forced onto its context's
 * theme before the base constructor runs.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import tormail.mail.ru.R;

public class PreferenceCompat extends Preference {

    public PreferenceCompat(Context context) {
        this(context, null);
    }

    public PreferenceCompat(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.MailPreference);
    }

    public PreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(applyTheme(context), attrs, defStyleAttr);
    }

    private static Context applyTheme(Context context){
        // With force set to true, the style overrides existing theme attributes. The change
        // applies to the shared context, not just to this preference.
        context.getTheme().applyStyle(R.style.MailPreference,true);
        return context;
    }
}
