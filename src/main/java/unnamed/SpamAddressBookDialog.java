/*
 * Confirms marking entries as spam, showing a ready-made message string rather than a resource.
 * Its arguments hold the title, message, editor factory and undo provider. A positive answer adds
 * a SpamCompleteDialog under the same target fragment. That dialog performs the spam command and
 * returns the result. The repeat option is turned off for this dialog.
 */
package unnamed;

import android.os.Bundle;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "MarkSpamAddressbookDialog", logLevel = Level.D)
public class SpamAddressBookDialog extends RepeatDialogFragment {

    public static SpamAddressBookDialog newInstance(String message, EditorFactory editorFactory, UndoStringProvider undoStringProvider) {
        SpamAddressBookDialog dialog = new SpamAddressBookDialog();
        // The title is always the mark-spam resource; the caller supplies only the message text,
        // the factory and the undo provider.
        dialog.setArguments(buildArguments(R.string.mapp_mark_spam_dialog_title, message, editorFactory, undoStringProvider));
        return dialog;
    }

    protected static Bundle buildArguments(int title, String message, EditorFactory editorFactory, UndoStringProvider undoStringProvider) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putString("message", message);
        bundle.putSerializable("editor_factory", editorFactory);
        bundle.putSerializable("undo_messages_provider", undoStringProvider);

        return bundle;
    }

    @Override
    protected String getMessageText() {
        // Returned as stored, with no formatting, unlike resource-based messages.
        return getArguments().getString("message");
    }

    @Override
    public boolean isShowAgainEnabled() {
        return false;
    }

    @Override
    protected void onPositiveExtra() {
        // getEditorFactory is inherited and reads the factory stored under "editor_factory" above.
        // Only the factory is passed on, not the undo provider.
        BaseDialogFragment2 dialog = SpamCompleteDialog.newInstance(getEditorFactory());
        // The target and request code are forwarded so the final result reaches this dialog's
        // target. The code comes from EntityAction.SPAM for the inherited entity.
        dialog.setTargetFragment(getTargetFragment(), EntityAction.SPAM.getCode(getEntity()));
        getFragmentManager()
                .beginTransaction()
                .add(dialog, "MarkSpamComplete")
                .commitAllowingStateLoss();
    }
}
