/*
 * Builds a progress dialog fragment whose text travels in its arguments, so a recreated fragment
 * shows the same message. newInstance stores the text. buildProgressDialog reads it back when the
 * dialog is built and falls back to a generic loading string.
 */
package unnamed;

import android.os.Bundle;

import tormail.mail.ru.R;

/**
 * Indeterminate progress spinner whose message is the text given to {@link #newInstance(String)}.
 */
public class LoadingProgressDialog extends ProgressDialogFragment {

    public static LoadingProgressDialog newInstance(String message) {
        LoadingProgressDialog dialog = new LoadingProgressDialog();
        dialog.setArguments(createArguments2(message));
        return dialog;
    }

    /**
     * Passes straight through to the base createArguments; createProgressDialog expects the text
     * under the "title" key.
     */
    protected static Bundle createArguments2(String message) {
        return createArguments(message);
    }

    @Override
    protected ProgressDialogWrapper buildProgressDialog(Bundle savedInstanceState) {
        return createProgressDialog(savedInstanceState);
    }

    protected ProgressDialogWrapper createProgressDialog(Bundle savedInstanceState) {
        ProgressDialogWrapper dialog = new ProgressDialogWrapper(getActivity());
        Bundle arguments = getArguments();
        // With no arguments or no "title" entry, the loading string resource is shown instead.
        String message = arguments != null ? arguments.getString("title") : null;
        dialog.setMessage3(message != null ? message : getString(R.string.loading_progress));
        // Indeterminate: no progress value is shown, only the spinning indicator.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
