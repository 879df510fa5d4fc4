/*
 * Prefetches the body of the single message named by a new-mail push, then continues to that
 * message's attachments when attachment prefetch is allowed, and otherwise hands control back to
 * the container. Profile, folder or pull-to-refresh events during this state replace it with a
 * mail-list-in-folder state, whatever the mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.NewMailPush;

import unnamed.PrefetchCommand;
import unnamed.BatchLoadMessagesCommand;

public class PushMailBodyState extends PrefetcherState {

    private final NewMailPush mNewMailPush;

    public PushMailBodyState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, NewMailPush newMailPush) {
        super(stateContainer, dataManager, mailboxContext);
        mNewMailPush = newMailPush;
    }

    @Override
    PrefetchCommand createCommand() {
        // The batch command receives a one-element list holding only the pushed message id.
        List<String> ids = Collections.singletonList(mNewMailPush.getMessageId());
        return new BatchLoadMessagesCommand(getDataManager().getApplicationContext(), getMailboxContext(), ids);
    }

    @Override
    void onPrefetchComplete(MailboxContext mailboxContext) {
        // The same push message id is carried forward so that the attachment state works on the
        // message whose body was just loaded.
        if (isPrefetchAttachAllowed()) {
            nextState(new MailAttachmentsState(getStateContainer(), getDataManager(), mailboxContext, mNewMailPush.getMessageId()));
        } else {
            nextState(mailboxContext);
        }
    }

    @Override
    void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode mode) {
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    void onFolderChanged(MailboxContext mailboxContext, long folderId, StateContainer.Mode mode) {
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode mode) {
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }
}
