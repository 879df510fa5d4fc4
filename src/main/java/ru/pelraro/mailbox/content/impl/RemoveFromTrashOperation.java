/*
 * An immediate mailbox operation for moving messages out of trash. On submit, if a fragment
 * manager is available, it reads the folder id stored under "folder_id" and the undo provider from
 * the arguments. It builds the move-complete dialog for that folder and routes its result to the
 * target under the REMOVE_FROM_TRASH action code. It then adds the dialog under its completion
 * tag, and the private constructor leaves Builder as the only way to create instances.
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
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BaseDialogFragment2;
import unnamed.ResultReceiverDialog;

@LogConfig(logLevel = Level.D, logTag = "RemoveFromTrashOperation")
public class RemoveFromTrashOperation extends ImmediatelyMailboxContextOperationImpl {
    public static final String TAG_MOVE_FROM_TRASH = "MoveFromTrash";
    public static final String TAG_MOVE_FROM_TRASH_COMPLETE = "MoveFromTrashComplete";

    private RemoveFromTrashOperation(@NotNull Bundle args,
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
            // Bundle.getLong returns 0 when the key is absent, so the dialog would then receive
            // folder id 0.
            long folderId = getArguments().getLong("folder_id");
            // Read as a Serializable and cast; it is null when absent, and a value of another type
            // fails the cast.
            UndoStringProvider provider = (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
            BaseDialogFragment2 d = getDialogFactory().createMoveCompleteDialog(folderId, getEditorFactory(), provider);
            // The REMOVE_FROM_TRASH code lets the target tell this result apart from the REMOVE
            // code that MoveTrashOperation uses.
            d.attachTarget(getTarget(), EntityAction.REMOVE_FROM_TRASH.getCode(getEntity()));
            // commitAllowingStateLoss avoids the exception a plain commit throws after the host
            // has saved its state, at the cost of possibly losing the dialog on restore.
            getFragmentManager().beginTransaction().add(d, TAG_MOVE_FROM_TRASH_COMPLETE).commitAllowingStateLoss();
        }
    }

    public static class Builder extends ImmediatelyMailboxContextOperationImpl.Builder<RemoveFromTrashOperation> {
        public Builder() {
            // FOLDER_NULL is a placeholder; submitInternal uses the "folder_id" argument for the
            // dialog instead of a fixed id.
            setFolderId(MailBoxFolder.FOLDER_NULL);
        }

        @Override
        protected RemoveFromTrashOperation createInstance(Bundle arguments,
                                                          RequestCode operationId,
                                                          ImmediatelyMailboxContextOperationImpl.TargetFragAndCode targetFragAndCode,
                                                          ResultReceiverDialog.ResultListener resultListener,
                                                          FragmentManager targetTransactionManager) {
            return new RemoveFromTrashOperation(arguments, operationId, targetFragAndCode, resultListener, targetTransactionManager);
        }
    }
}
