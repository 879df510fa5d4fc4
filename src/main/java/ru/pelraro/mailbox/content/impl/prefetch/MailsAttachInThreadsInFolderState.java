/*
 * Thread-mode attachment step, reached from the folder's thread bodies step when attachment
 * prefetch is allowed. Its command is built from the data manager and the current mailbox context.
 * It names no follow-up state and passes the completion context to the inherited nextState
 * overload. It needs base readiness plus good connection quality. Profile, folder and refresh
 * signals restart at the thread list state regardless of mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.PrefetchCommand;
import unnamed.ThreadMessagesPrefetchCommand;

public class MailsAttachInThreadsInFolderState extends PrefetcherState {

    public MailsAttachInThreadsInFolderState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchCommand createCommand() {
        return new ThreadMessagesPrefetchCommand(getDataManager(), getMailboxContext());
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        nextState(currentContext);
    }

    @Override
    void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        nextState(new ThreadListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    void onFolderChanged(MailboxContext mailboxContext, long folderId, StateContainer.Mode currentMode) {
        nextState(new ThreadListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        nextState(new ThreadListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    boolean isReady(PrefetcherEnvironment environment) {
        // Both conditions must hold: a poor connection blocks the step even when the base check
        // passes.
        return super.isReady(environment) && isGoodConnectionQuality(environment.getConnectionQuality());
    }
}
