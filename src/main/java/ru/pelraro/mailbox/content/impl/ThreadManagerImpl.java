/*
 * Builds editors that act on mail threads from a single source folder. Every edit overload reduces
 * its input to a list of thread ids plus one folder id and returns a SingleFolderThreadEditor.
 * Each editor action builds a mark or move database command, checks access to the source folder,
 * wraps the command in a MailboxCommandGroup and submits it through the base editor. When a
 * submitted request completes, the listener also asks the data manager to sync offline data for
 * the profile's login.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.MarkThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MoveThreadsDbCmd;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.mailbox.content.UndoCompleteListener;

import unnamed.CommandResult;
import unnamed.Cancellable;
import unnamed.Command;
import unnamed.CommandCompleteCallback;
import unnamed.MailboxCommandGroup;
import unnamed.Undoable;

class ThreadManagerImpl implements ThreadManager {

    private final DefaultDataManagerImpl mDataManager;

    public ThreadManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public Editor<? extends Editor<?>> edit(String logicId, long folderId) {
        // The singleton list is immutable; the editor only reads the ids.
        return edit(Collections.singletonList(logicId), folderId);
    }
    

    @Override
    public Editor<? extends Editor<?>> edit(MailThreadRepresentation subject) {
        return edit(subject.getMailThread().getId(), subject.getFolderId());
    }

    @Override
    public Editor<? extends Editor<?>> edit(List<MailThreadRepresentation> subjects) {
        // The set collects distinct folder ids. Threads from folders 5 and 7 give size 2 and
        // throw; an empty list gives size 0 and throws too.
        Set<Long> folderIds = new HashSet<Long>();
        List<String> threadIds = new ArrayList<String>();
        for (MailThreadRepresentation subject : subjects) {
            folderIds.add(subject.getFolderId());
            threadIds.add(subject.getMailThread().getId());
        }
        if (folderIds.size() != 1) {
            throw new IllegalArgumentException("This method assumes that all representations are from the same folder");
        }

        // By now the set holds exactly one id.
        return edit(threadIds, folderIds.iterator().next());
    }

    @Override
    public Editor<? extends Editor<?>> edit(List<String> logicIds, long folderId) {
        return new SingleFolderThreadEditor(logicIds, folderId);
    }

    @Override
    public Editor<? extends Editor<?>> edit(String[] logicIds) {
        // An id array carries no folder, so the data manager's current folder is used as the
        // source.
        return edit(Arrays.asList(logicIds), mDataManager.getCurrentFolderId());
    }

    /**
     * Completion listener that, after the undo-aware base handling, requests an offline data sync
     * for the profile's login.
     */
    static class RequestSyncCompleteListener extends UndoCompleteListener {

        private final DefaultDataManagerImpl mDataManager;

        public RequestSyncCompleteListener(MailboxProfile profile, DefaultDataManagerImpl dataManager, AccessCallBackHolder holder, CommandCompleteCallback callback, Undoable undo, Cancellable completable) {
            super(holder, profile, dataManager, callback, undo, completable);
            mDataManager = dataManager;
        }

        @Override
        public void onCommandComplete(CommandResult command) {
            // The base completion runs first, then the sync request follows for every completed
            // command.
            super.onCommandComplete(command);
            mDataManager.requestSyncOfflineData(getLogin());
        }
    }

    class SingleFolderThreadEditor extends BaseEditor<SingleFolderThreadEditor> {

        /**
         * Ids of the threads this editor changes; all of them are treated as living in
         * mSrcFolderId.
         */
        private List<String> mThreadIds;
        private long mSrcFolderId;

        public SingleFolderThreadEditor(List<String> threadIds, long srcFolderId) {
            super(mDataManager.getApplicationContext(), mDataManager);
            mThreadIds = threadIds;
            mSrcFolderId = srcFolderId;
        }

        @Override
        public Undoable mark(MarkOperation markOperation) throws AccessibilityException {
            // Marks the threads within the source folder; the access check and grouping happen in
            // submitRequest.
            return submitRequest(new MarkThreadsDbCmd(getContext(), new MarkThreadsDbCmd.MarkParams(markOperation, mThreadIds, getLogin(), mSrcFolderId)), MailThreadRepresentation.class);
        }

        @Override
        public Undoable move(long dstFolderId) throws AccessibilityException {
            // The destination check is set up first; submitRequest then adds the source folder and
            // runs the checks before anything is queued.
            withPendingAccessCheck(dstFolderId);
            return submitRequest(new MoveThreadsDbCmd(getContext(), new MoveThreadsDbCmd.MoveParams(getLogin(), mThreadIds, mSrcFolderId, dstFolderId)), MailThreadRepresentation.class);
        }

        @Override
        public Undoable remove() throws AccessibilityException {
            // only threads in the trash folder can be removed
            if (mSrcFolderId != MailBoxFolder.FOLDER_ID_TRASH) {
                throw new IllegalStateException("Cannot remove thread not being in trash folder");
            }
            // Removing means moving from trash to FOLDER_NULL.
            return move(MailBoxFolder.FOLDER_NULL);
        }

        @Override
        public Undoable spam() throws AccessibilityException {
            // unspam requires the spam folder as the source.
            return move(MailBoxFolder.FOLDER_ID_SPAM);
        }

        @Override
        public Undoable unspam() throws AccessibilityException {
            // Unspam goes only from spam to inbox; any other source throws before an access check
            // or command is made.
            if (mSrcFolderId != MailBoxFolder.FOLDER_ID_SPAM) {
                throw new IllegalStateException("Cannot unspam thread not being in spam folder");
            }
            return move(MailBoxFolder.FOLDER_ID_INBOX);
        }

        @Override
        public SingleFolderThreadEditor unsubscribe() throws AccessibilityException {
            // Always throws; threads cannot be unsubscribed from through this editor.
            throw new UnsupportedOperationException("thread unsubscribe is unavailable");
        }

        @Override
        <V> Undoable submitRequest(CommandResult<?, ?> subject, Class<V> clazz) throws AccessibilityException {
            // A failed source-folder check throws AccessibilityException here, so no command group
            // is built or submitted.
            getAccessChecker().addPendingFolderAccessCheck(mSrcFolderId).executeChecks();
            // Each thread command is wrapped alone in a group bound to the current mailbox context
            // before it goes to the base editor.
            MailboxCommandGroup commandGroup = new MailboxCommandGroup(getContext(), getMailboxContext());
            commandGroup.addCommand(subject);
            return super.submitRequest(commandGroup, clazz);
        }

        private String getLogin() {
            return getProfile().getLogin();
        }

        private MailboxProfile getProfile() {
            return getMailboxContext().getProfile();
        }

        @Override
        UndoCompleteListener createRequestCompleteListener(Undoable undo, Cancellable completable) {
            // Every request from this editor gets the sync-requesting listener, tied to the
            // current profile and to the base editor's callbacks.
            return new RequestSyncCompleteListener(getProfile(), mDataManager, getAccessCallBackHolder(), getCmdCompleteListener(), undo, completable);
        }
    }


}
