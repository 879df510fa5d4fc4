/*
 * Handles a push that came inside a sync bundle. handle() decodes the message with
 * PushMessageBundleHelper. Only when an account mailbox context exists and the message is a
 * new-mail push does it pass both to the prefetcher taken from the base class.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;

/**
 * A new-mail push arrived (in the bundle, see {@link PushMessageBundleHelper}): prefetch loads the
 * pushed message.
 */
public class PushEventHandler extends PrefetchEventHandler {

    public PushEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    @Override
    public void handle() {
        PushMessage message = PushMessageBundleHelper.getPushMessage(getBundle());
        MailboxContext mailboxContext = getMailboxContext();
        // A bundle without the extra, or one that fails to decode, gives null and fails the
        // instanceof check, so nothing happens; other push kinds are ignored the same way.
        if (mailboxContext != null && message instanceof NewMailPush) {
            getPrefetcher().onPush(mailboxContext, (NewMailPush) message);
        }
    }
}
