/*
 * Handles a logout event for prefetching. The account's mailbox context is resolved through the
 * base handler and the prefetcher is told about the logout.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * The account logged out: the running prefetch is cancelled.
 */
public class LogoutEventHandler extends PrefetchEventHandler {

    public LogoutEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        // With no mailbox context for the account nothing is passed on, so the prefetcher is never
        // called with null.
        if (mailboxContext != null) {
            getPrefetcher().onLogout(mailboxContext);
        }
    }
}
