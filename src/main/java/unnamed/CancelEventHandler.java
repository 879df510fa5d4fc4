/*
 * Reacts to a cancel event by calling the prefetcher's onCancel with the current mailbox context;
 * the account, prefetcher and bundle are held by PrefetchEventHandler.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * Prefetch is cancelled: the prefetcher goes idle.
 */
public class CancelEventHandler extends PrefetchEventHandler {

    public CancelEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        // Without a mailbox context nothing is called, and the prefetcher keeps its state.
        if (mailboxContext != null) {
            getPrefetcher().onCancel(mailboxContext);
        }
    }
}
