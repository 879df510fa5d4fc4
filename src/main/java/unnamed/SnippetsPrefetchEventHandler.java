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

    public static void putMessageIds(Bundle bundle, List<String> messageIds) {
        bundle.putStringArrayList(EXTRA_MESSAGE_IDS, new ArrayList<>(messageIds));
    }

    @Override
    public void handle() {
        MailboxContext mailboxContext = getMailboxContext();
        List<String> messageIds = getBundle().getStringArrayList(EXTRA_MESSAGE_IDS);
        if (mailboxContext != null && messageIds != null) {
            getPrefetcher().onMessagesOnScreen(mailboxContext, messageIds);
        }
    }
}
