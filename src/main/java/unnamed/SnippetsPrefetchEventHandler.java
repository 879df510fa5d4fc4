/*
 * Packs the ids of visible messages into a bundle, then later unpacks them to tell the prefetcher
 * which messages are on screen, for the mailbox the base handler resolves.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * Messages came on screen: prefetch loads their snippets.
 */
public class SnippetsPrefetchEventHandler extends PrefetchEventHandler {

    private static final String EXTRA_MESSAGE_IDS = "prefetch_extra_message_ids";

    public SnippetsPrefetchEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    /**
     * Sync extras take only plain values, so the ids travel one string a key, after their count.
     */
    public static void putMessageIds(Bundle bundle, List<String> messageIds) {
        // Ids a and b are stored as the count 2 under the key, then as a under key0 and b under
        // key1.
        bundle.putInt(EXTRA_MESSAGE_IDS, messageIds.size());
        for (int i = 0; i < messageIds.size(); i++) {
            bundle.putString(EXTRA_MESSAGE_IDS + i, messageIds.get(i));
        }
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        List<String> messageIds = new ArrayList<>();
        // A missing count reads as 0, so nothing is added.
        for (int i = 0; i < getBundle().getInt(EXTRA_MESSAGE_IDS); i++) {
            messageIds.add(getBundle().getString(EXTRA_MESSAGE_IDS + i));
        }
        // An empty list that was put in still calls the prefetcher, because the count key exists.
        // Without a mailbox, nothing is sent.
        if (mailboxContext != null && getBundle().containsKey(EXTRA_MESSAGE_IDS)) {
            getPrefetcher().onMessagesOnScreen(mailboxContext, messageIds);
        }
    }
}
