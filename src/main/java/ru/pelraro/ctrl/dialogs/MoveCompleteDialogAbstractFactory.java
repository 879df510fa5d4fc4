/*
 * Serializable factory contract for the dialog shown after a move, so the chosen factory can be
 * stored in bundles.
 */
package ru.pelraro.ctrl.dialogs;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

import unnamed.BaseDialogFragment2;

public interface MoveCompleteDialogAbstractFactory extends Serializable {
    BaseDialogFragment2 createMoveCompleteDialog(long folderId, EditorFactory factory, UndoStringProvider provider);
}
