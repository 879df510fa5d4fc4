/*
 * Body step for a single opened thread, entered after its header step with the same thread id. On
 * completion it continues to the attachment step for that thread when attachment prefetch is
 * allowed, and otherwise hands the context to the inherited nextState overload. It waits for base
 * readiness and good connection quality. Profile, folder and refresh signals restart at the thread
 * list state whatever the current mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.MailsBodiesInThreadPrefetchCommand;
import unnamed.PrefetchCommand;

public class MailsBodiesInThreadState extends PrefetcherState {
    private final String mThreadId;

    public MailsBodiesInThreadState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, String threadId) {
        super(stateContainer, dataManager, mailboxContext);
        mThreadId = threadId;
    }

    @Override
    PrefetchCommand createCommand() {
        return new MailsBodiesInThreadPrefetchCommand(getDataManager().getApplicationContext(), getMailboxContext(), mThreadId);
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        // Both branches forward the completion context; only the allowance decides whether an
        // attachment step is inserted, and that step receives this state's thread id.
        if(isPrefetchAttachAllowed()){
            nextState(new MailsAttachmentsInThreadState(getStateContainer(), getDataManager(), currentContext, mThreadId));
        }else{
            nextState(currentContext);
        }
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
