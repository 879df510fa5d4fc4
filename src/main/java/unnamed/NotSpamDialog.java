/*
 * Marks the entries described by an EditorFactory as not spam, with undo support. startTask takes
 * the unspam text from the undo string provider in the arguments and queues a NotSpamEvent. The
 * event builds an Editor wired to its access callback, complete listener and undo listener, and
 * returns the Undoable from unspam for the UndoableDialogAccessEvent base to handle.
 */
package unnamed;

import ru.pelraro.ctrl.dialogs.UndoableDialogAccessEvent;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MarkNoSpamCompleteDialog", logLevel = Level.D)
public class NotSpamDialog extends BaseAccessDialogFragment {

    public static BaseDialogFragment2 newInstance(EditorFactory editorFactory, UndoStringProvider undoStringProvider) {
        BaseDialogFragment2 dialog = new NotSpamDialog();
        // The editor factory and undo provider are stored by the inherited buildArguments and read
        // back through getEditorFactory and getUndoStringProvider.
        dialog.setArguments(buildArguments(editorFactory, undoStringProvider));
        return dialog;
    }

    @Override
    public void startTask() {
        // The undo message is resolved now, with the fragment's context, and passed into the event
        // as a plain string.
        executeAccess(new NotSpamEvent(this, getUndoStringProvider().getUnspamMessage(getContext())));
    }

    static class NotSpamEvent extends UndoableDialogAccessEvent<NotSpamDialog> {

        private static final long serialVersionUID = 79420433756377028L;

        protected NotSpamEvent(NotSpamDialog notSpamDialog, String message) {
            super(notSpamDialog, message);
        }

        @Override
        public Undoable getUndoableAction(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The factory is read from the fragment when access runs. Each with-call configures
            // the editor before unspam, and the event serves as both complete and undo listener.
            EditorFactory editorFactory = getFragmentOrThrow().getEditorFactory();
            return ((Editor) editorFactory.edit(getDataManagerOrThrow())
                    .withAccessCallBack(accessCallBackHolder))
                    .withCompleteListener(this)
                    .withUndoListener(this)
                    .unspam();
        }
    }

}
