/*
 * Mail-mode step that prefetches message bodies for the current mailbox context, entered after the
 * folder headers have loaded. When attachment prefetch is allowed it continues to the mailbox
 * attachment step; otherwise it hands the completion context to the inherited nextState overload.
 * It needs base readiness plus good connection quality. Profile, folder and refresh signals
 * restart at the mail list state, ignoring the mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.MailsBodiesPrefetchCommand;
import unnamed.PrefetchCommand;

public class MailsBodiesState extends PrefetcherState {

    public MailsBodiesState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchCommand createCommand() {
        return new MailsBodiesPrefetchCommand(getDataManager(), getMailboxContext());
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        // Example: with attachments allowed the chain runs headers, then bodies, then attachments;
        // without them, no further state is named after bodies.
        if(isPrefetchAttachAllowed()){
            nextState(new MailsAttachInMailboxState(getStateContainer(), getDataManager(), currentContext));
        }else{
            nextState(currentContext);
        }
    }

    @Override
    void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    void onFolderChanged(MailboxContext mailboxContext, long folderId, StateContainer.Mode currentMode) {
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    boolean isReady(PrefetcherEnvironment environment) {
        return super.isReady(environment) && isGoodConnectionQuality(environment.getConnectionQuality());
    }
}
