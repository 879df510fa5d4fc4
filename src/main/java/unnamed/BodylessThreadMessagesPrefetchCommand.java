/*
 * Thread content prefetch that uses a BodylessThreadQueryCommand as its query step and reads that
 * query's result directly as the message list.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class BodylessThreadMessagesPrefetchCommand extends ThreadContentPrefetchCommand {
    public BodylessThreadMessagesPrefetchCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, new BodylessThreadQueryCommand(context, mailboxContext));
    }

    @NotNull
    @Override
    protected List<MailMessage> getMessages(@NotNull Object result) {
        // Unchecked cast: the result must be a List of MailMessage, or a ClassCastException
        // follows when its elements are used.
        return (List<MailMessage>) result;
    }
}
