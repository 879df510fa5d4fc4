/*
 * Action-list dialog shown when an account's credentials need updating. It offers sign in,
 * disconnect or cancel, with the account login in the title. The dialog cannot be dismissed with
 * back or an outside tap, so the user must pick an action. The chosen action's intent also carries
 * the login.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxProfile;

import tormail.mail.ru.R;

import unnamed.ActionsDialogFragment;

public class UpdateCredentialsDialog extends ActionsDialogFragment {

    public static UpdateCredentialsDialog newInstance(Context context, MailboxProfile profile){
        UpdateCredentialsDialog dialog = new UpdateCredentialsDialog();
        dialog.setArguments(createArguments(context, profile));
        return dialog;
    }

    /**
     * The login is stored twice: formatted into the title and saved under "login" so
     * onSelectionIntent can copy it into the result.
     */
    protected static Bundle createArguments(Context context, MailboxProfile profile){
        Bundle args = new Bundle();
        args.putSerializable("actions", UpdateCredentialsActions.values());
        args.putString("title_string",
                context.getString(R.string.update_credentials_dialog_title, profile.getLogin()));
        args.putSerializable("login", profile.getLogin());
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both flags are needed: setCancelable blocks back, setCanceledOnTouchOutside blocks
        // outside taps.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSelectionIntent(Intent target, int which) {
        super.onSelectionIntent(target, which);
        target.putExtra("login", getArguments().getString("login"));
    }

    /**
     * Each action pairs a label string resource with a tag string resource. Ids are ordinals:
     * SIGN_IN 0, DISCONNECT 1, CANCEL 2. Icon id 0 is returned for every action.
     */
    public enum UpdateCredentialsActions implements AttachAction {

        SIGN_IN(R.string.sign_in, R.string.tag_sign_in),
        DISCONNECT(R.string.update_credentials_dialog_disconnect, R.string.tag_disconnect),
        CANCEL(R.string.cancel, R.string.tag_cancel);

        int resId;
        int tagResId;

        UpdateCredentialsActions(int resId, int tagResId) {
            this.resId = resId;
            this.tagResId = tagResId;
        }

        @Override
        public String toString(Context context) {
            return context.getResources().getString(resId);
        }

        @Override
        public int getId() {
            return ordinal();
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(tagResId);
        }

        @Override
        public int getIconResId() {
            return 0;
        }
    }
}
