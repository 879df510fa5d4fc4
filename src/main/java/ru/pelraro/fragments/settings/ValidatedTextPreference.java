/*
 * An edit-text preference whose OK button closes the dialog only when the entered text is
 * non-blank after trimming. Otherwise the button shows a short toast and leaves the dialog open.
 * The preference finds the OK button on either dialog type and replaces that button's click
 * listener after the dialog is shown.
 */
package ru.pelraro.fragments.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import tormail.mail.ru.R;

import unnamed.CompatDialog;

/**
 * Keeps the dialog open until a non-blank path is entered.
 */
public class ValidatedTextPreference extends EditTextPreference {

    public ValidatedTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ValidatedTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatedTextPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The listener must be set after super.showDialog, because the button exists only once the
        // dialog is shown. Setting it replaces the default handler, which would close the dialog
        // on any input.
        super.showDialog(state);
        getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValidPath(getEditorText())) {
                    getDialog().dismiss();
                    // Because the dialog is dismissed by hand rather than by the default button
                    // handler, the positive result is reported explicitly.
                    onDialogClosed(true);
                } else {
                    String message = getContext().getString(R.string.file_log_wrong_path);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private Button getOkButton() {
        Button button = null;
        if (getDialog() instanceof CompatDialog) {
            button = ((CompatDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        } else if (getDialog() instanceof AlertDialog) {
            button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        }
        return button;
    }

    /**
     * Rejects null, empty and whitespace-only text. For example, "   " trims to "" and fails,
     * while " logs " passes.
     */
    boolean isValidPath(String path) {
        path = path != null ? path.trim() : path;
        return !TextUtils.isEmpty(path);
    }
}
