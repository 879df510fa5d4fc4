/*
 * A thread prefetch that loads whole messages rather than attachments. The flow of
 * ThreadPrefetchCommand is unchanged, but each selected message gets a GetMailMessageCmd.
 * extractMessages hands the query's list to getMessages, which subclasses implement.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the bodies of the messages that the thread query selects in each of the newest threads of
 * the current folder.
 */
public abstract class ThreadContentPrefetchCommand extends ThreadPrefetchCommand<ThreadQueryCommand> {

    public ThreadContentPrefetchCommand(Context context, MailboxContext mailboxContext, ThreadQueryCommand query) {
        super(context, mailboxContext, query);
    }

    /**
     * The messages in the result of one thread query (its list).
     */
    @NonNull
    protected abstract List<MailMessage> getMessages(@NonNull Object result);

    @Override
    public <R> List<MailMessage> extractMessages(@NonNull R result) {
        // The result arrives as the list taken from the query's response, so subclasses receive
        // the list, not the response.
        return getMessages(result);
    }

    @Override
    protected CommandResult<?, ?> createMessageCommand(MailMessage message) {
        // Loads the message by id for this login, marked as a background request.
        return new GetMailMessageCmd(mContext, getMailboxContext(),
                new GetMailMessageCmd.GetMailMessageParams(message.getId(), getLogin()), RequestInitiator.BACKGROUND);
    }
}
