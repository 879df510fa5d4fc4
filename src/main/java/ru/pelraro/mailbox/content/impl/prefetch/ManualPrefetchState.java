/*
 * Prefetch step for a manual sync: it wraps a background-initiated mail loader in a dedicated
 * command and runs it for the current mailbox context. Only the base readiness rule gates it, so
 * unlike the body and attachment steps it does not wait for good connection quality. On completion
 * it hands the context to the inherited nextState overload. Profile, folder and refresh signals
 * restart at the mail list state.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.PrefetchCommand;
import unnamed.SyncCommandBuilder;

public class ManualPrefetchState extends PrefetcherState {
    private final Context mContext;

    public ManualPrefetchState(StateContainer stateContainer, CommonDataManager dataManager, Context context, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
        mContext = context;
    }

    @Override
    PrefetchCommand createCommand() {
        LoadMailsParams params = new LoadMailsParams<>(getMailboxContext(), 0L, 0, 60);
        PrefetchCommand command = new ManualPrefecthCommand(mContext, getMailboxContext());
        // The loader is marked as background-initiated and added as a sub-command of the manual
        // command, which is what gets returned.
        command.addCommand(SyncCommandBuilder.from(mContext).withInitiator(RequestInitiator.BACKGROUND).createLoader(params));
        return command;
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

    /**
     * Concrete command type that adds nothing but fixed constructor arguments to the base command.
     */
    static class ManualPrefecthCommand extends PrefetchCommand {
        protected ManualPrefecthCommand(Context context, MailboxContext mailboxContext) {
            super(context, mailboxContext, true);
        }
    }
}
