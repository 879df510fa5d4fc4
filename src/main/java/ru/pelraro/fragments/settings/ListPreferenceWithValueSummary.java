/*
 * Shows a list preference through CompatDialog instead of the framework dialog, and keeps its
 * summary equal to the chosen entry.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;

import tormail.mail.ru.R;

import unnamed.CompatDialog;

/**
 * A list preference whose summary is the entry of its value, chosen in a {@link CompatDialog};
 * subclasses add to the dialog through {@link #configureBuilder(CompatDialog.Builder)}.
 */
public abstract class ListPreferenceWithValueSummary extends ListPreference {

    public ListPreferenceWithValueSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        // Any summary set in XML or through setSummary is ignored; the result is null when the
        // value matches no entry.
        return getEntry();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // notifyChanged redraws the preference, so the summary above updates after a choice.
        notifyChanged();
    }

    @Override
    protected void showDialog(Bundle state) {
        // The state bundle is not used.
        CompatDialog.Builder builder = new CompatDialog.Builder(getContext());
        configureBuilder(builder);
        builder.createAndShow();
    }

    protected void configureBuilder(CompatDialog.Builder builder) {
        builder.setTitle(getDialogTitle() != null ? getDialogTitle() : getTitle());
        builder.setSingleChoiceItems(getEntries(), findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The change listener can veto the value; the dialog closes either way.
                String value = getEntryValues()[which].toString();
                if (callChangeListener(value)) {
                    setValue(value);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
    }
}
