/*
 * Prefetch in stages, driven by results. The constructor queues a database load of the current
 * folder's newest threads. Each loaded thread gets the query built by mQuery. Each query's
 * messages get the command from createMessageCommand. The same limit caps every stage: with
 * PREFETCH_ITEMS_LIMIT of N, up to N threads are queried and up to N messages each, so up to N×N
 * message commands.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadThreadRepresentations;
import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Loads the attachments (or what createMessageCommand loads) of the messages that the thread query
 * selects in each of the newest threads of the current folder.
 */
public abstract class ThreadPrefetchCommand<Q extends ThreadQueryCommand> extends PrefetchCommand {

    /**
     * Decides which messages of each thread are selected.
     */
    private final Q mQuery;

    public ThreadPrefetchCommand(CommonDataManager dataManager, MailboxContext mailboxContext, Q query) {
        // Convenience form that only takes the application context from the data manager.
        this(dataManager.getApplicationContext(), mailboxContext, query);
    }

    public ThreadPrefetchCommand(Context context, MailboxContext mailboxContext, Q query) {
        super(context, mailboxContext);
        mQuery = query;
        // The first stage: the current folder's threads, from offset 0, capped at the limit.
        addCommand(new LoadThreadRepresentations(context,
                new LoadMailsParams<>(mailboxContext, mailboxContext.getFolderId(), 0, PREFETCH_ITEMS_LIMIT)));
    }

    /**
     * The messages in the result of one thread query (its list).
     */
    public abstract <R> List<MailMessage> extractMessages(@NonNull R result);

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Each loaded representation whose thread is not null gets one query; those with a null
        // thread are skipped.
        if (cmd instanceof LoadThreadRepresentations && result instanceof AsyncDbHandler.CommonResponse) {
            List<MailThreadRepresentation> threads = ((AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>) result).getList();
            if (threads != null) {
                for (MailThreadRepresentation thread : threads) {
                    if (thread.getMailThread() != null) {
                        // Queued after the current command, so queries run after all threads are
                        // loaded.
                        addCommand(mQuery.createQuery(thread.getMailThread().getId(), PREFETCH_ITEMS_LIMIT));
                    }
                }
            }
        } else if (cmd instanceof SelectMessagesInThreadDbCmd && result instanceof AsyncDbHandler.CommonResponse) {
            // The list from a query's response goes to extractMessages; a null list queues
            // nothing.
            List<?> list = ((AsyncDbHandler.CommonResponse<?, ?>) result).getList();
            if (list != null) {
                // One command per message the subclass extracts.
                for (MailMessage message : extractMessages(list)) {
                    addCommand(createMessageCommand(message));
                }
            }
        }
        return result;
    }

    /**
     * The command that prefetches one selected message.
     */
    protected CommandResult<?, ?> createMessageCommand(MailMessage message) {
        // By default each message's attachments are prefetched; subclasses can load something
        // else.
        return new AttachmentsPrefetchCommand(mContext, getMailboxContext(), message.getId());
    }
}
