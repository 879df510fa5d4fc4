/*
 * Handles the event of a loaded message body. The sender writes the message id into the event
 * bundle with putMessageId. handle reads the id back and passes it, with the account's mailbox
 * context, to the prefetcher.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * A message was opened and its body loaded: prefetch turns to that message.
 */
public class MailBodyLoadedEventHandler extends PrefetchEventHandler {

    /**
     * The same key is written by putMessageId and read by handle, so the two stay in step.
     */
    private static final String EXTRA_MESSAGE_ID = "prefetch_extra_message_id";

    public MailBodyLoadedEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    public static void putMessageId(Bundle bundle, String messageId) {
        bundle.putString(EXTRA_MESSAGE_ID, messageId);
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        String messageId = getBundle().getString(EXTRA_MESSAGE_ID);
        // Both the context and the id must be present; a bundle without the id, or an account
        // without a context, is ignored.
        if (mailboxContext != null && messageId != null) {
            getPrefetcher().onMailOpened(mailboxContext, messageId);
        }
    }
}
