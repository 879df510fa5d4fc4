/*
 * Handles an accessibility exception by showing a long error toast and finishing the host's
 * activity, unless the host is already finishing. The toast is shown from the application context
 * before the activity finishes.
 */
package ru.pelraro.mailbox.content;

import android.widget.Toast;

import ru.pelraro.ui.BaseMailActivity;

import tormail.mail.ru.R;

public class AccessibilityExceptionProcessor extends AccessProcessor<AccessibilityExceptionProcessor.Host> {
    
    public interface Host {

        BaseMailActivity getActivity();

        boolean isFinishing();
    }

    public void onAccessibilityException(AccessCallBack callBack) {
        if (!getHost().isFinishing()) {
            Toast.makeText(getHost().getActivity().getContext().getApplicationContext().getApplicationContext(), R.string.accessibility_error, Toast.LENGTH_LONG).show();
            getHost().getActivity().finish();
        }
    }
}
