/*
 * A dialog fragment whose task runs an access event. The event gets an Editor from the fragment's
 * editor factory and calls unsubscribe. On completion it dismisses the dialog and sets RESULT_OK
 * with the factory under the extra "editor_factory". Cancelling only dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Unsubscribes from the mailing list of the messages its editor factory names; the result goes
 * to the target with the editor factory, as SpamCompleteDialog does.
 */
public class UnsubscribeDialog extends EditorFactoryDialog {

    public static BaseDialogFragment2 create(EditorFactory editorFactory) {
        BaseDialogFragment2 dialog = new UnsubscribeDialog();
        dialog.setArguments(buildArguments(editorFactory));
        return dialog;
    }

    @Override
    public void startTask() {
        // startTask only hands the event to executeAccess; the unsubscribe itself happens in
        // access().
        executeAccess(new UnsubscribeEvent(this));
    }

    static class UnsubscribeEvent extends DialogFragmentAccessEvent<UnsubscribeDialog> {

        /**
         * A fixed value, so a serialized event still reads back after this class changes.
         */
        private static final long serialVersionUID = 2816150341826392571L;

        UnsubscribeEvent(UnsubscribeDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The event registers itself as the complete listener, which is what leads to
            // onComplete below, and it passes the access callback holder on to the editor.
            Editor editor = (Editor) getFragmentOrThrow().getEditorFactory().edit(getDataManagerOrThrow())
                    .withCompleteListener(this)
                    .withAccessCallBack(accessCallBackHolder);
            editor.unsubscribe();
        }

        @Override
        public boolean onCancelled() {
            // getFragment can be null once the fragment is gone, which is why it is checked before
            // dismissing.
            DialogFragment dialog = getFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onComplete(UnsubscribeDialog fragment, CommandResult result) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("editor_factory", fragment.getEditorFactory());
            fragment.dismissAllowingStateLoss();
            // The event detaches itself before the result is set, and the result then goes through
            // the fragment passed in as the argument.
            onDetach();
            fragment.setResult(Activity.RESULT_OK, resultIntent);
        }
    }
}
