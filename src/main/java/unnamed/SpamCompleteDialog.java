/*
 * Runs the spam command for the entries in its EditorFactory without showing a window, and hands
 * the result to the target. startTask queues a SpamCompleteEvent. Its access step builds an Editor
 * with the event as complete listener and calls spam. When the command completes, the event builds
 * an intent holding the editor factory, dismisses the fragment, detaches and sets RESULT_OK.
 * Cancellation only dismisses.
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

public class SpamCompleteDialog extends EditorFactoryDialog {

    static BaseDialogFragment2 newInstance(EditorFactory editorFactory) {
        BaseDialogFragment2 dialog = new SpamCompleteDialog();
        // Only the editor factory is stored; the inherited buildArguments puts it under
        // "editor_factory".
        dialog.setArguments(buildArguments(editorFactory));
        return dialog;
    }

    @Override
    public void startTask() {
        executeAccess(new SpamCompleteEvent(SpamCompleteDialog.this));
    }

    static class SpamCompleteEvent extends DialogFragmentAccessEvent<SpamCompleteDialog> {

        private static final long serialVersionUID = 5286813588533230142L;

        SpamCompleteEvent(SpamCompleteDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The editor is wired with this event as complete listener and with the access
            // callback before spam is called.
            Editor editor = (Editor) getFragmentOrThrow().getEditorFactory().edit(getDataManagerOrThrow())
                    .withCompleteListener(this)
                    .withAccessCallBack(accessCallBackHolder);
            // No undo listener is attached on this path, so the command cannot be undone through
            // this event.
            editor.spam();
        }

        @Override
        public boolean onCancelled() {
            // The fragment may already be gone, so dismissal is guarded; the method returns true
            // either way.
            DialogFragment dialog = getFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            return true;
        }

        protected Intent getResultIntent() {
            Intent intent = new Intent();
            // Returns the same editor factory to the target, so it can identify which entries were
            // marked.
            intent.putExtra("editor_factory", getFragmentOrThrow().getEditorFactory());
            return intent;
        }


        @Override
        public void onComplete(SpamCompleteDialog fragment, CommandResult result) {
            // The intent is built first and reads the editor factory from the fragment before the
            // dismiss and onDetach run.
            Intent resultIntent = getResultIntent();
            fragment.dismissAllowingStateLoss();
            onDetach();
            // setResult runs last, after dismissal and detach, with the intent built at the start
            // of this method.
            fragment.setResult(Activity.RESULT_OK, resultIntent);
        }
    }
}
