/*
 * Attachment step for a single opened thread, reached from that thread's bodies step when
 * attachment prefetch is allowed, and given the same thread id. It names no follow-up state and
 * hands the completion context to the inherited nextState overload. Readiness requires the base
 * rule and good connection quality. Profile, folder and refresh signals leave the thread and
 * restart at the folder's thread list state.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.MailsAttachmentsInThreadPrefetchCommand;
import unnamed.PrefetchCommand;

public class MailsAttachmentsInThreadState extends PrefetcherState {
    /**
     * Thread whose mails' attachments are prefetched, as received from the bodies step.
     */
    private final String mThreadId;

    public MailsAttachmentsInThreadState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, String threadId) {
        super(stateContainer, dataManager, mailboxContext);
        mThreadId = threadId;
    }

    @Override
    PrefetchCommand createCommand() {
        return new MailsAttachmentsInThreadPrefetchCommand(getDataManager(), getMailboxContext(), mThreadId);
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
        return super.isReady(environment) && isGoodConnectionQuality(environment.getConnectionQuality());
    }
}
