/*
 * Thread-mode prefetch step that loads the message bodies of the threads in the current folder. On
 * completion it moves on to the attachment step for those threads when attachment prefetch is
 * allowed, and otherwise hands the context to the inherited nextState overload. Profile, folder
 * and refresh signals restart at the thread list state whatever the mode. The step waits for both
 * base readiness and good connection quality.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.BodylessThreadMessagesPrefetchCommand;
import unnamed.PrefetchCommand;

public class MailBodiesInThreadsInFolderState extends PrefetcherState {

    public MailBodiesInThreadsInFolderState(StateContainer stateContainer,
                                            CommonDataManager dataManager,
                                            MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchCommand createCommand() {
        // Built from the application context rather than from the data manager, unlike the
        // attachment command that follows it.
        return new BodylessThreadMessagesPrefetchCommand(getDataManager().getApplicationContext(), getMailboxContext());
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        if(isPrefetchAttachAllowed()){
            nextState(new MailsAttachInThreadsInFolderState(getStateContainer(), getDataManager(), currentContext));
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
        // The quality check is only reached when the base check has already passed, because &&
        // short-circuits.
        return super.isReady(environment) && isGoodConnectionQuality(environment.getConnectionQuality());
    }
}
