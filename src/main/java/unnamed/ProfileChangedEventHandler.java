/*
 * Prefetch handler that forwards a profile change to the prefetcher with the mailbox context of
 * the event's account.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * The current account changed: prefetch starts over for it.
 */
public class ProfileChangedEventHandler extends PrefetchEventHandler {

    public ProfileChangedEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        // An account missing from the database gives no context, and the event is dropped.
        if (mailboxContext != null) {
            getPrefetcher().onProfileChanged(mailboxContext);
        }
    }
}
