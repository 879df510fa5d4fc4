/*
 * Prefetch step for one opened thread. It loads the headers of the mails in the thread named by
 * the id it holds, then passes that id on to the step that loads their bodies. Only the base
 * readiness rule gates it. Profile, folder and refresh signals all drop the thread and restart at
 * the folder's thread list, ignoring the mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.PrefetchCommand;
import unnamed.ThreadHeadersPrefetchCommand;

public class MailListInThreadState extends PrefetcherState {
    /**
     * Thread id carried forward unchanged to the bodies step on completion.
     */
    private final String mThreadId;

    public MailListInThreadState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, String threadId) {
        super(stateContainer, dataManager, mailboxContext);
        mThreadId = threadId;
    }

    @Override
    PrefetchCommand createCommand() {
        return new ThreadHeadersPrefetchCommand(getDataManager().getApplicationContext(), getMailboxContext(), mThreadId);
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        nextState(new MailsBodiesInThreadState(getStateContainer(), getDataManager(), currentContext, mThreadId));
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
