/*
 * A yes/no dialog built with CompatDialog. newInstance stores a login in the arguments. The OK
 * button returns that same login under the same key through deliverResult and closes the dialog.
 * Cancel is left to onNegativeClick in the base.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import tormail.mail.ru.R;

/**
 * Asks whether to end the other sessions of an account; on yes the login goes back to the target
 * in the extra {@code EXTRA_PROFILE}.
 */
public class TerminateSessionsDialog extends BaseDialogFragment {

    /**
     * One key serves both the fragment arguments and the result intent.
     */
    private static final String EXTRA_PROFILE = "EXTRA_PROFILE";

    public static TerminateSessionsDialog newInstance(String login) {
        TerminateSessionsDialog dialog = new TerminateSessionsDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_PROFILE, login);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new CompatDialog.Builder(getActivity())
                .setMessage(R.string.tap_to_terminate)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // Read from the arguments at click time, so the value survives the
                        // fragment being recreated.
                        data.putExtra(EXTRA_PROFILE, getArguments().getString(EXTRA_PROFILE));
                        // The result is delivered before the dialog is dismissed.
                        deliverResult(Activity.RESULT_OK, data);
                        dismissDialog();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel behaviour is whatever BaseDialogFragment's onNegativeClick
                        // does.
                        onNegativeClick();
                    }
                })
                .createDialog().asDialog();
    }
}
