/*
 * Runs a thread-count prefetch for the current folder and, once it completes, moves on to
 * prefetching mail lists inside those threads. Profile, folder and pull-to-refresh events all
 * restart the folder prefetch, and the current mode picks the kind of list that is restarted.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.PrefetchCommand;
import unnamed.CountThreadsPrefetchCommand;

public class ThreadListInFolderState extends PrefetcherState {
    public ThreadListInFolderState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchCommand createCommand() {
        return new CountThreadsPrefetchCommand(getDataManager().getApplicationContext(), getMailboxContext());
    }

    @Override
    void onPrefetchComplete(MailboxContext mailboxContext) {
        // Thread counting always leads to the in-threads mail list state, whatever the mode.
        nextState(new MailListInThreadsInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode mode) {
        switchToNextState(mailboxContext, mode);
    }

    @Override
    void onFolderChanged(MailboxContext mailboxContext, long folderId, StateContainer.Mode mode) {
        switchToNextState(mailboxContext, mode);
    }

    @Override
    void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode mode) {
        switchToNextState(mailboxContext, mode);
    }

    /**
     * THREAD restarts with a fresh ThreadListInFolderState and MAIL switches to
     * MailListInFolderState; a null mode matches neither branch and leaves the current state in
     * place.
     */
    private void switchToNextState(MailboxContext mailboxContext, StateContainer.Mode mode) {
        if (mode == StateContainer.Mode.THREAD) {
            nextState(new ThreadListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
        } else if (mode == StateContainer.Mode.MAIL) {
            nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
        }
    }
}
