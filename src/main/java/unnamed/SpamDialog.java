/*
 * Marks the entries described by an EditorFactory as spam, with undo support. startTask takes the
 * spam text from the undo string provider in the arguments and queues a SpamDialogEvent. The event
 * builds an Editor wired to its complete listener, access callback and undo listener, and returns
 * the Undoable from spam for the UndoableDialogAccessEvent base to handle.
 */
package unnamed;

import ru.pelraro.ctrl.dialogs.UndoableDialogAccessEvent;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;

public class SpamDialog extends BaseAccessDialogFragment {

    public static BaseDialogFragment2 newInstance(EditorFactory editorFactory, UndoStringProvider undoStringProvider) {
        BaseDialogFragment2 dialog = new SpamDialog();
        dialog.setArguments(buildArguments(editorFactory, undoStringProvider));
        return dialog;
    }

    @Override
    public void startTask() {
        // The message is resolved now, with the fragment's context, and handed to the event as a
        // plain string.
        executeAccess(new SpamDialogEvent(this, getUndoStringProvider().getSpamMessage(getContext())));
    }

    static class SpamDialogEvent extends UndoableDialogAccessEvent<SpamDialog> {

        private static final long serialVersionUID = -3272148085021006818L;

        protected SpamDialogEvent(SpamDialog fragment, String message) {
            super(fragment, message);
        }

        @Override
        public Undoable getUndoableAction(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The factory is read from the fragment when access runs; the editor gets this event
            // as complete listener and the access callback.
            Editor editor = (Editor) getFragmentOrThrow().getEditorFactory()
                    .edit(getDataManagerOrThrow())
                    .withCompleteListener(this)
                    .withAccessCallBack(accessCallBackHolder);
            // Unlike SpamCompleteEvent, this path attaches an undo listener, so spam returns an
            // action the base event can undo.
            return editor.withUndoListener(this).spam();
        }
    }
}
