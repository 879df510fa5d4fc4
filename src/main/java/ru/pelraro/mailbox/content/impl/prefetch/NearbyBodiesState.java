/*
 * Prefetch step for an opened mail, whose command is built around that mail's id. On completion
 * the same id is passed to the single-mail attachment step when attachment prefetch is allowed;
 * otherwise the context goes to the inherited nextState overload. It waits for base readiness and
 * good connection quality. Profile, folder and refresh signals restart at the mail list state
 * regardless of mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.PrefetchCommand;
import unnamed.ThreadNavigationPrefetchCommand;

public class NearbyBodiesState extends PrefetcherState {
    /**
     * Id of the opened mail, reused both for this command and for the attachment step that may
     * follow.
     */
    private final String mMailId;

    public NearbyBodiesState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, String mailId) {
        super(stateContainer, dataManager, mailboxContext);
        mMailId = mailId;
    }

    @Override
    PrefetchCommand createCommand() {
        return new ThreadNavigationPrefetchCommand(getDataManager().getApplicationContext(), getMailboxContext(), mMailId);
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        if (isPrefetchAttachAllowed()) {
            nextState(new MailAttachmentsState(getStateContainer(), getDataManager(), currentContext, mMailId));
        } else {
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
