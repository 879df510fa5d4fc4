/*
 * Subclass of the framework list preference with no behaviour of its own; it has no constructor
 * that takes a style.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list preference of the settings screens.
 */
public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
