/*
 * Thread-mode step that prefetches headers for the threads of the current folder. It then moves to
 * the step that loads their bodies, using the context reported at completion rather than the one
 * it was built with. Only the base readiness rule gates it. Profile, folder and refresh signals
 * restart at the thread list state regardless of mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.PrefetchCommand;
import unnamed.ThreadsHeadersPrefetchCommand;

public class MailListInThreadsInFolderState extends PrefetcherState {

    public MailListInThreadsInFolderState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchCommand createCommand() {
        // The command takes the application context from the data manager rather than the manager
        // itself.
        return new ThreadsHeadersPrefetchCommand(getDataManager().getApplicationContext(), getMailboxContext());
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        nextState(new MailBodiesInThreadsInFolderState(getStateContainer(), getDataManager(), currentContext));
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
}
