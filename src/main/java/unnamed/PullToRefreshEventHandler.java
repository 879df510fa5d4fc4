/*
 * Prefetch handler that forwards a pull-to-refresh to the prefetcher with the mailbox context of
 * the event's account; putTimestamp writes this event's bundle extra.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * The list was refreshed to check for new mail (the time of the newest message is in the bundle):
 * prefetch starts over from the list.
 */
public class PullToRefreshEventHandler extends PrefetchEventHandler {

    private static final String EXTRA_TIMESTAMP = "prefetch_extra_timestamp";

    public PullToRefreshEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    /**
     * Writes under a key separate from the folder id, so both can share one sync bundle.
     */
    public static void putTimestamp(Bundle bundle, long timestamp) {
        bundle.putLong(EXTRA_TIMESTAMP, timestamp);
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        // Dropped when the account is not found in the database.
        if (mailboxContext != null) {
            getPrefetcher().onPullToRefresh(mailboxContext);
        }
    }
}
