/*
 * A prefetch event handler. When it runs, it passes the current mailbox context and the folder id
 * read from its bundle to the prefetcher's folder-change hook.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * Another folder was opened (its id is in the bundle, see {@link #putFolderId}): prefetch moves to
 * it.
 */
public class FolderChangedEventHandler extends PrefetchEventHandler {

    public FolderChangedEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        // Without a mailbox context the event is dropped and the prefetcher is not told.
        if (mailboxContext != null) {
            getPrefetcher().onFolderChanged(mailboxContext, getFolderId(getBundle()));
        }
    }
}
