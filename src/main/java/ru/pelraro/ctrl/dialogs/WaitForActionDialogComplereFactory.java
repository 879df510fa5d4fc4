/*
 * Move-complete dialog factory that builds a WaitForActionDialog from the destination folder id,
 * editor factory and undo provider, as an alternative to DefaultMoveCompleteDialogFactory.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

import unnamed.BaseDialogFragment2;
import unnamed.WaitForActionDialog;

public class WaitForActionDialogComplereFactory implements MoveCompleteDialogAbstractFactory {

    private static final long serialVersionUID = -8865714712434190084L;

    @Override
    public BaseDialogFragment2 createMoveCompleteDialog(long folderId, EditorFactory factory, UndoStringProvider provider) {
        return WaitForActionDialog.create(folderId, factory, provider);
    }
}
