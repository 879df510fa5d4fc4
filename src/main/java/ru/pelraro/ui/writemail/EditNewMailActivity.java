/*
 * Edits a draft built as a DraftFragment from all launch extras, not from the parsed new-mail
 * parameters, and adjusts window and task handling.
 */
package ru.pelraro.ui.writemail;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.mailbox.content.AccessibilityException;

import unnamed.DraftFragment;

public class EditNewMailActivity extends FilledMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window be shown over a non-secure lock screen by dismissing the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected NewMailFragment createFragment() throws AccessibilityException {
        return DraftFragment.newInstance(getIntent().getExtras());
    }

    @Override
    public void finish() {
        // Below Lollipop, when this activity is the root of its task, clearTask runs before
        // finishing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (isTaskRoot()) {
                clearTask();
            }
        }
        super.finish();
    }
}
