/*
 * Move-complete dialog factory that builds a MoveToFolderDialog from the destination folder id,
 * editor factory and undo provider. It is serializable through its interface, so it can be stored
 * with other state.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

import unnamed.BaseDialogFragment2;
import unnamed.MoveToFolderDialog;

public class DefaultMoveCompleteDialogFactory implements MoveCompleteDialogAbstractFactory {

    private static final long serialVersionUID = -1636604148578336902L;

    @Override
    public BaseDialogFragment2 createMoveCompleteDialog(long folderId, EditorFactory factory, UndoStringProvider provider) {
        return MoveToFolderDialog.create(folderId, factory, provider);
    }
}
