/*
 * A mailbox command that adds nothing to BaseMailboxCommand; it only passes the context and the
 * mailbox context on.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A mailbox command group that runs the commands added to it.
 */
public class MailboxCommandGroup extends BaseMailboxCommand {

    public MailboxCommandGroup(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }
}
