/*
 * Mail-mode entry step that prefetches the headers of the folder held in its mailbox context, then
 * continues with the mail bodies step for the context reported at completion. It has no isReady
 * override, so it waits only on the base readiness rule. Profile, folder and refresh signals
 * restart prefetching from the list state of the current mode, so a switch to thread mode is
 * picked up here.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.HeadersPrefetchCommand;
import unnamed.PrefetchCommand;

public class MailListInFolderState extends PrefetcherState {

    public MailListInFolderState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchCommand createCommand() {
        // The folder id is taken from the same context object that is passed alongside it.
        return new HeadersPrefetchCommand(getDataManager(), getMailboxContext(), getMailboxContext().getFolderId());
    }

    @Override
    void onPrefetchComplete(MailboxContext currentContext) {
        nextState(new MailsBodiesState(getStateContainer(), getDataManager(), currentContext));
    }

    @Override
    void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        switchToNextState(mailboxContext, currentMode);
    }

    @Override
    void onFolderChanged(MailboxContext mailboxContext, long folderId, StateContainer.Mode currentMode) {
        switchToNextState(mailboxContext, currentMode);
    }

    @Override
    void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        switchToNextState(mailboxContext, currentMode);
    }

    private void switchToNextState(MailboxContext mailboxContext, StateContainer.Mode currentMode) {
        // A mode other than THREAD or MAIL leaves the current state in place.
        if(currentMode == StateContainer.Mode.THREAD) {
            nextState(new ThreadListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
        } else if (currentMode == StateContainer.Mode.MAIL) {
            nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
        }
    }

}
