/*
 * Turns actions on a set of mail ids into server commands and ties their completion to data
 * refreshes. edit returns a MailEditor holding a copy of the ids; each action method queues folder
 * access checks on the editor's access checker, builds a MarkMessageFlagCommand or
 * UpdateMoveFlagCommand, and hands it to submitRequest, which runs the queued checks before the
 * base editor submits. The completion listener the editor supplies first runs the base
 * undo-complete handling, then notifies the mail message content URI for the profile's login and
 * asks for an offline data sync.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageMove;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.UndoCompleteListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.Cancellable;
import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;
import unnamed.MarkMessageFlagCommand;
import unnamed.UpdateMoveFlagCommand;
import unnamed.Undoable;

@LogConfig(logTag = "MailManagerImpl", logLevel = Level.D)
public class MailManagerImpl implements MailManager {

    /**
     * Shared with every MailEditor, which reads the application context and the current folder id
     * from it.
     */
    private final DefaultDataManagerImpl mDataManager;

    public MailManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public MailEditor edit(String[] mailId) {
        return new MailEditor(mailId);
    }

    @Override
    public MailEditor edit(String mailId) {
        // Single-id convenience; wraps the id in a one-element array so both overloads build the
        // same editor.
        return new MailEditor(new String[]{mailId});
    }

    /**
     * Extends the base undo completion with a refresh of the account's messages.
     */
    static class MyAuthCompletedListener extends UndoCompleteListener {

        private final MailboxContext mContext;

        private final DefaultDataManagerImpl mDataManager;

        public MyAuthCompletedListener(MailboxContext context, DefaultDataManagerImpl dataManager, AccessCallBackHolder callbackHolder,
                                       CommandCompleteCallback commandCompleteCallback, Undoable undoable,
                                       Cancellable cancellable) {
            super(callbackHolder, context.getProfile(), dataManager, commandCompleteCallback, undoable, cancellable);
            mContext = context;
            mDataManager = dataManager;
        }

        @Override
        public void onCommandComplete(CommandResult result) {
            // Base handling runs first, so the resource-change notice and the sync request come
            // only after it returns.
            super.onCommandComplete(result);
            mDataManager.notifyResourceChanged(MailMessage.getContentUri(mContext.getProfile().getLogin()));
            // Both calls use the login of the mailbox context's profile, so they refresh the same
            // account the editor worked on.
            mDataManager.requestSyncOfflineData(mContext.getProfile().getLogin());
        }

    }

    /**
     * Inner, not static: it reads the outer mDataManager for its context, current folder and
     * completion listener.
     */
    public class MailEditor extends BaseEditor<MailEditor> {

        private String[] mMailIds;

        public MailEditor(String[] mailId) {
            super(mDataManager.getApplicationContext(), mDataManager);
            // The ids are copied, so later changes to the caller's array do not affect commands
            // built here; a null array fails here on mailId.length.
            mMailIds = Arrays.copyOf(mailId, mailId.length);
        }

        @Override
        public Undoable mark(MarkOperation operation) throws AccessibilityException {
            // Marking stays in the current folder, so only that folder is queued for an access
            // check.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId());
            CommandResult<?, ?> cmd = new MarkMessageFlagCommand(mDataManager.getApplicationContext(), getMailboxContext(), operation, mMailIds);
            return submitRequest(cmd, MailMessage.class);

        }

        @Override
        public Undoable remove() throws AccessibilityException {
            // Removal is a move to FOLDER_NULL, so it gets the same checks and MOVE_BIT_INDEX as
            // any move.
            return move(MailBoxFolder.FOLDER_NULL);
        }

        @Override
        public Undoable move(long folderId) throws AccessibilityException {
            // Both the source and the target folder are queued; they are checked only when
            // submitRequest runs.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId()).addPendingFolderAccessCheck(folderId);
            CommandResult<?, ?> cmd = new UpdateMoveFlagCommand(mDataManager.getApplicationContext(), getMailboxContext(), folderId,
                    ChangesBitmask.MOVE_BIT_INDEX, mMailIds);
            return submitRequest(cmd, MailMessage.class);
        }

        @Override
        public Undoable spam() throws AccessibilityException {
            // Spam and unspam differ only in the target folder; both record SPAM_NOSPAM_BIT_INDEX
            // rather than the move bit.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId()).addPendingFolderAccessCheck(MailBoxFolder.FOLDER_ID_SPAM);
            CommandResult<?, ?> cmd = new UpdateMoveFlagCommand(mDataManager.getApplicationContext(), getMailboxContext(), MailBoxFolder.FOLDER_ID_SPAM,
                    ChangesBitmask.SPAM_NOSPAM_BIT_INDEX, mMailIds);
            return submitRequest(cmd, MailMessage.class);
        }

        @Override
        public Undoable unspam() throws AccessibilityException {
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId()).addPendingFolderAccessCheck(MailBoxFolder.FOLDER_ID_INBOX);
            CommandResult<?, ?> cmd = new UpdateMoveFlagCommand(mDataManager.getApplicationContext(), getMailboxContext(), MailBoxFolder.FOLDER_ID_INBOX,
                    ChangesBitmask.SPAM_NOSPAM_BIT_INDEX, mMailIds);
            return submitRequest(cmd, MailMessage.class);
        }

        @Override
        public MailEditor unsubscribe() throws AccessibilityException {
            // Unsubscribe moves the messages to the spam folder and chains a database move with the unsubscribe bit
            // into the command. It returns this editor rather than an Undoable.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId()).addPendingFolderAccessCheck(MailBoxFolder.FOLDER_ID_SPAM);
            UpdateMailMessageMove deleteMsgsCommand = new UpdateMailMessageMove(mDataManager.getApplicationContext(),
                    new UpdateMailMessageMove.Params(getMailboxContext(),
                            MailBoxFolder.FOLDER_ID_SPAM, ChangesBitmask.UNSUBSCRIBE_BIT_INDEX, mMailIds));
            CommandResult<?, ?> unsubscribeCommand = new UpdateMoveFlagCommand(mDataManager.getApplicationContext(), getMailboxContext(),
                    MailBoxFolder.FOLDER_ID_SPAM, mMailIds, deleteMsgsCommand);
            submitRequest(unsubscribeCommand, MailMessage.class);
            return MailEditor.this;
        }

        @Override
        <V> Undoable submitRequest(CommandResult<?, ?> command, Class<V> contentType) throws AccessibilityException {
            // The queued checks run before the base submit, so when one throws
            // AccessibilityException no command is submitted.
            getAccessChecker().executeChecks();
            return super.submitRequest(command, contentType);
        }

        @Override
        UndoCompleteListener createRequestCompleteListener(Undoable undoable, Cancellable cancellable) {
            // Gives each submitted command a MyAuthCompletedListener, which adds the message
            // refresh and offline sync to the base completion.
            return new MyAuthCompletedListener(getMailboxContext(), mDataManager, getAccessCallBackHolder(), getCmdCompleteListener(), undoable, cancellable);
        }
    }

}
