/*
 * Loads the given message ids in a single batch command, but only when the base readiness checks
 * pass and connection quality is good. When it finishes, the container picks the next state from
 * the mailbox context, and profile, folder or pull-to-refresh events replace it with a
 * mail-list-in-folder state, whatever the mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.PrefetchCommand;
import unnamed.BatchLoadMessagesCommand;

public class SnippetsPrefetchState extends PrefetcherState {

    /**
     * Supplied by the caller rather than taken from the data manager as the other states do.
     */
    private Context mContext;

    private List<String> mMsgIds;

    public SnippetsPrefetchState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, Context context, List<String> msgIds) {
        super(stateContainer, dataManager, mailboxContext);
        mContext = context;
        mMsgIds = msgIds;
    }

    @Nullable
    @Override
    PrefetchCommand createCommand() {
        // This override always returns a command, built from the ids passed to the constructor.
        return new BatchLoadMessagesCommand(mContext, getMailboxContext(), mMsgIds);
    }

    @Override
    void onPrefetchComplete(MailboxContext mailboxContext) {
        nextState(mailboxContext);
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

    /**
     * Adds a connection-quality check to the base conditions, so the snippet batch waits while
     * quality is not good enough.
     */
    @Override
    boolean isReady(PrefetcherEnvironment environment) {
        return super.isReady(environment) &&
                isGoodConnectionQuality(environment.getConnectionQuality());
    }
}
