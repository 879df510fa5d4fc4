/*
 * Carries a thread id through a prefetch event bundle and passes it to the prefetcher. putThreadId
 * writes the key that handle reads.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * A thread was opened: prefetch turns to its messages.
 */
public class ThreadLoadedEventHandler extends PrefetchEventHandler {

    /**
     * putThreadId and handle must use this same key.
     */
    private static final String EXTRA_THREAD_ID = "prefetch_extra_thread_id";

    public ThreadLoadedEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    public static void putThreadId(Bundle bundle, String threadId) {
        bundle.putString(EXTRA_THREAD_ID, threadId);
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        String threadId = getBundle().getString(EXTRA_THREAD_ID);
        // A bundle without the thread id, or an account with no mailbox context, makes the event
        // do nothing.
        if (mailboxContext != null && threadId != null) {
            getPrefetcher().onThreadOpened(mailboxContext, threadId);
        }
    }
}
