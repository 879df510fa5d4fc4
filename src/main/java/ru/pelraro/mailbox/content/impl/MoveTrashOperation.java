/*
 * An immediate mailbox operation whose builder fixes the target folder to trash. On submit, if a
 * fragment manager is available, it builds the move-complete dialog for the trash folder using the
 * undo provider from the arguments. It routes that dialog's result to the target under the REMOVE
 * action code and adds the dialog by tag. The constructor is private, so instances come only from
 * Builder.createInstance.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

import unnamed.BaseDialogFragment2;
import unnamed.ResultReceiverDialog;

/**
 * Moves messages to the trash folder and then shows the move-complete dialog that offers
 * undo.
 */
public class MoveTrashOperation extends ImmediatelyMailboxContextOperationImpl {
    /**
     * Tag under which the completion dialog is added, so it can be looked up later through the
     * fragment manager.
     */
    public static final String TAG_MOVE_TRASH_COMPLETE = "MoveTrashComplete";
    public static final String TAG_MOVE_TRASH = "MoveTrash";

    private MoveTrashOperation(@NotNull Bundle args,
                               @NotNull RequestCode operationId,
                               @Nullable TargetFragAndCode targetFragAndCode,
                               @Nullable ResultReceiverDialog.ResultListener resultListener,
                               @Nullable FragmentManager targetTransactionManager) {
        super(args, operationId, targetFragAndCode, resultListener, targetTransactionManager);
    }

    @Override
    protected void submitInternal() {
        // Without a fragment manager no dialog is shown and the method simply returns.
        if (getFragmentManager() != null) {
            // Read as a Serializable under "undo_messages_provider"; it is null when absent and
            // passed to the dialog as is, and a value of another type fails the cast.
            UndoStringProvider provider = (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
            BaseDialogFragment2 d = getDialogFactory().createMoveCompleteDialog(MailBoxFolder.FOLDER_ID_TRASH, getEditorFactory(), provider);
            // The request code combines the REMOVE action with the current entity, so the target
            // can tell which action and entity the dialog result belongs to.
            d.attachTarget(getTarget(), EntityAction.REMOVE.getCode(getEntity()));
            // commitAllowingStateLoss lets the dialog be added even after the host has saved its
            // state, where a plain commit would throw; the dialog may then not survive a restore.
            getFragmentManager().beginTransaction().add(d, TAG_MOVE_TRASH_COMPLETE).commitAllowingStateLoss();
        }
    }

    public static class Builder extends ImmediatelyMailboxContextOperationImpl.Builder<MoveTrashOperation> {
        public Builder() {
            super();
            // Presets the folder id to trash, so every operation from this builder targets the
            // trash folder.
            setFolderId(MailBoxFolder.FOLDER_ID_TRASH);
        }

        @Override
        protected MoveTrashOperation createInstance(Bundle arguments,
                                                    RequestCode operationId,
                                                    ImmediatelyMailboxContextOperationImpl.TargetFragAndCode targetFragAndCode,
                                                    ResultReceiverDialog.ResultListener resultListener,
                                                    FragmentManager targetTransactionManager) {
            return new MoveTrashOperation(arguments, operationId, targetFragAndCode, resultListener, targetTransactionManager);
        }
    }

}
