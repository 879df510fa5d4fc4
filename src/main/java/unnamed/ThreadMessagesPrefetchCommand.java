/*
 * Thread prefetch wired to an AttachmentThreadQueryCommand built on the data manager's application
 * context, and turning that query's result into a message list.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ThreadMessagesPrefetchCommand extends ThreadPrefetchCommand<AttachmentThreadQueryCommand> {

    public ThreadMessagesPrefetchCommand(CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(dataManager, mailboxContext, new AttachmentThreadQueryCommand(mailboxContext, dataManager.getApplicationContext()));
    }

    @Override
    public <T> List<MailMessage> extractMessages(@NonNull T result) {
        // Copies the result into a new ArrayList, so later changes to the returned list leave the
        // query result untouched; the unchecked cast requires a List of MailMessage.
        return new ArrayList<>((List<MailMessage>) result);
    }
}
