/*
 * Routes the framework's getText and setText through a() and a(String), so a subclass can keep the
 * text somewhere other than the preferences by overriding only those two; getEditorText reads the
 * dialog field before anything is saved.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The text preference of the settings screens. Its text is read and written through
 * {@link #a()} and {@link #a(String)}, which subclasses override to keep it elsewhere.
 */
public class EditTextPreference extends android.preference.EditTextPreference {

    public EditTextPreference(Context context) {
        super(context);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String a() {
        // Calls super directly, because calling getText() here would come back to a() and never
        // end.
        return super.getText();
    }

    public void a(String text) {
        super.setText(text);
    }

    @Override
    public String getText() {
        return a();
    }

    @Override
    public void setText(String text) {
        a(text);
    }

    /**
     * The text as typed in the open dialog.
     */
    protected String getEditorText() {
        return getEditText().getText().toString();
    }
}
