/*
 * Handles a user-triggered sync by passing the account's mailbox context to the prefetcher.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * The user asked for a sync: the prefetcher syncs the mailbox.
 */
public class ManualSyncEventHandler extends PrefetchEventHandler {

    public ManualSyncEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        // Without a mailbox context, the event is dropped and the prefetcher is not called.
        if (mailboxContext != null) {
            getPrefetcher().onManualSync(mailboxContext);
        }
    }
}
