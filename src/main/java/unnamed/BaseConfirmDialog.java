/*
 * Builds a full-width yes/no dialog whose title, message and button handlers come from the four
 * abstract methods a subclass supplies; the subclass is asked for them each time the dialog is
 * created.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tormail.mail.ru.R;

public abstract class BaseConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CompatDialog.Builder builder = new CompatDialog.Builder(getActivity());
        builder.setTitle(getTitleRes());
        builder.setMessage(getMessageRes());
        // Yes calls onPositiveClick and No calls onNegativeClick; the dialog code here does
        // nothing else on either click.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClick();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegativeClick();
            }
        });
        builder.setFullWidth();
        return builder.createDialog().asDialog();
    }

    abstract int getTitleRes();

    abstract int getMessageRes();

    abstract void onNegativeClick();

    abstract void onPositiveClick();
}
