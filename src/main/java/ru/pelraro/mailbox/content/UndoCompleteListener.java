/*
 * Completion listener for an undoable mail action. After the base auth-aware handling, an OK
 * CommandStatus hands its data, a SqlTableRegistry, to the Undoable as its undo holder, while any
 * other outcome cancels the Cancellable.
 */
package ru.pelraro.mailbox.content;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;

import unnamed.Cancellable;
import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;
import unnamed.SqlTableRegistry;
import unnamed.Undoable;
import unnamed.UndoableImpl;

public class UndoCompleteListener extends DefaultDataManagerImpl.OnAuthCommandCompletedWithListener {

    /**
     * Must be an UndoableImpl, since onCommandComplete casts it to one.
     */
    private final Undoable mUndoable;
    private final Cancellable mCancelable;

    public UndoCompleteListener(AccessCallBackHolder callBackHolder,
                                MailboxProfile profile, CommonDataManager commonDataManager,
                                CommandCompleteCallback commandCompleteCallback,
                                @NotNull Undoable undoable, @NotNull Cancellable cancellable) {
        super(callBackHolder, profile, commonDataManager, commandCompleteCallback);
        mUndoable = undoable;
        mCancelable = cancellable;
    }

    @Override
    public void onCommandComplete(CommandResult commandResult) {
        // Runs first, so the dialog that started the action hands it over to the screen that
        // offers the undo before the undo is ready or cancelled.
        super.onCommandComplete(commandResult);
        // A null result fails the instanceof test below, so it leads to cancel.
        CommandStatus<?> status = (CommandStatus<?>) commandResult.getResult();
        if (status instanceof CommandStatus.OK) {
            ((UndoableImpl) mUndoable).setUndoHolder((SqlTableRegistry) status.getData());
        } else {
            mCancelable.cancel();
        }
    }
}
