/*
 * Mail-mode attachment step that follows the bodies step when attachment prefetch is allowed,
 * fetching attachments for mails in the current mailbox context. It names no follow-up state and
 * hands the completion context to the inherited nextState overload. It waits for base readiness
 * and good connection quality. Profile, folder and refresh signals restart at the mail list state
 * whatever the mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.MailsAttachInMailboxPrefetchCommand;
import unnamed.PrefetchCommand;

public class MailsAttachInMailboxState extends PrefetcherState {

    public MailsAttachInMailboxState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchCommand createCommand() {
        return new MailsAttachInMailboxPrefetchCommand(getDataManager(), getMailboxContext());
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
        // Because && short-circuits, connection quality is only asked for once base readiness
        // holds.
        return super.isReady(environment) && isGoodConnectionQuality(environment.getConnectionQuality());
    }
}
