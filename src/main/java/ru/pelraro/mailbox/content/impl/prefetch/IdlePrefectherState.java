/*
 * Resting state of the prefetch state machine: it holds no mailbox context and builds no command,
 * so it only waits for a signal. Profile, folder and pull-to-refresh signals restart prefetching
 * from the list state that matches the current mode. A push moves straight to fetching the pushed
 * mail's body. Prefetch completion is ignored here.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.NewMailPush;

import unnamed.PrefetchCommand;

public class IdlePrefectherState extends PrefetcherState {

    public IdlePrefectherState(StateContainer stateContainer, CommonDataManager dataManager) {
        // Passes a null context to the base class, which is why getMailboxContext is overridden to
        // throw instead of returning it.
        super(stateContainer, dataManager, null);
    }

    @Override
    PrefetchCommand createCommand() {
        // No command is built while idle.
        return null;
    }

    @Override
    public MailboxContext getMailboxContext() {
        throw new UnsupportedOperationException("In IdlePrefectherState getMailBoxContext should not be used");
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        //do nothing
    }

    @Override
    void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        onSignal(mailboxContext, currentMode);
    }

    @Override
    void onFolderChanged(MailboxContext mailboxContext, long folderId, StateContainer.Mode currentMode) {
        onSignal(mailboxContext, currentMode);
    }

    @Override
    void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        onSignal(mailboxContext, currentMode);
    }

    private void onSignal(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        // Only THREAD and MAIL lead anywhere; with any other mode value no transition happens and
        // the state stays idle.
        if(currentMode == StateContainer.Mode.THREAD) {
            nextState(new ThreadListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
        } else if (currentMode == StateContainer.Mode.MAIL) {
            nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
        }
    }

    @Override
    void onPush(MailboxContext mailboxContext, NewMailPush push) {
        // The mode is not consulted here, so a push starts body prefetch for the pushed mail in
        // either mode.
        nextState(new PushMailBodyState(getStateContainer(), getDataManager(), mailboxContext, push));
    }
}
