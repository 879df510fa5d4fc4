/*
 * Prefetch step that downloads the attachments of one mail, identified by the mail id it was
 * created with. It runs only when the base readiness check passes and the connection is judged
 * good. Once done, it hands the context to the inherited nextState overload instead of naming a
 * follow-up state. Profile, folder and refresh signals all restart at the mail list state,
 * ignoring the mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.AttachmentsPrefetchCommand;
import unnamed.PrefetchCommand;

public class MailAttachmentsState extends PrefetcherState {
    /**
     * Id of the mail whose attachments are fetched; it is fixed for the life of this state.
     */
    private final String mMailId;

    public MailAttachmentsState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, String mailId) {
        super(stateContainer, dataManager, mailboxContext);
        mMailId = mailId;
    }

    @Override
    PrefetchCommand createCommand() {
        return new AttachmentsPrefetchCommand(getDataManager(), mMailId, getMailboxContext());
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        nextState(currentContext);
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
