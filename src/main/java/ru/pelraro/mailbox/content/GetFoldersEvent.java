/*
 * Loads an account's folders through a queued LoadFolderOrdered command and passes the list to the
 * fragment's FoldersLoadedCallback. It extends BaseAccessEvent directly, and its fragment type
 * must also implement AccessEventListener.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.LoadFolderOrdered;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

import unnamed.AccessEventListener;
import unnamed.Command;
import unnamed.CommandFactory;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;
import unnamed.FoldersLoadedCallback;

public abstract class GetFoldersEvent<T extends Fragment&FoldersLoadedCallback&AccessEventListener> extends BaseAccessEvent<T> {

    private static final long serialVersionUID = -4528059396740441892L;
    private final String mAccount;

    public GetFoldersEvent(T fragment, final String account) {
        super(fragment);
        mAccount = account;
    }

    @Override
    public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
        // The command gets the Application from the fragment's activity, the account and the
        // string "index"; the queue is reached through the app context and reports back to this
        // event.
        final Command command = CommandFactory.wrap(new LoadFolderOrdered(getFragmentOrThrow().getActivity().getApplication(), mAccount, "index"));
        RequestArbitor.from(getAppContextOrThrow()).enqueue(command, this);
    }

    @Override
    public void onComplete(T fragment, CommandResult commandResult) {
        super.onComplete(fragment, commandResult);

        if (commandResult instanceof CommandFactory) {
            CommandFactory factory = (CommandFactory) commandResult;
            // Only a LoadFolderOrdered result with OK status reaches the fragment, and the list is
            // passed without a null check, so the callback may receive null.
            if (factory.getCommandClass().equals(LoadFolderOrdered.class) &&
                    CommandStatusUtils.statusOK(commandResult.getResult())) {
                AsyncDbHandler.CommonResponse<MailBoxFolder, ?> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, ?>)commandResult.getResult();
                List<MailBoxFolder> mailboxFolders = response.getList();
                fragment.onFoldersLoaded(mailboxFolders);
            }
        }
    }
}
