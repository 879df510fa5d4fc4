/*
 * Headers prefetch for the newest threads of the current folder. The constructor queues a database
 * load of the folder's threads, capped at PREFETCH_ITEMS_LIMIT. When it returns, one background
 * string loader is queued per thread, each capped at the same limit.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadThreadRepresentations;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads from the server the message headers of the newest threads stored for the current folder.
 */
@LogConfig(logTag = "ThreadsHeadersPrefetch", logLevel = Level.I)
public class ThreadsHeadersPrefetchCommand extends PrefetchCommand {

    public ThreadsHeadersPrefetchCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        // Runs first; everything else is queued from its result.
        addCommand(new LoadThreadRepresentations(context,
                new LoadMailsParams<>(mailboxContext, mailboxContext.getFolderId(), 0, PREFETCH_ITEMS_LIMIT)));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Only the thread load reacts here; the loaders' own results pass through untouched.
        if (cmd instanceof LoadThreadRepresentations && result instanceof AsyncDbHandler.CommonResponse) {
            List<MailThreadRepresentation> threads = ((AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>) result).getList();
            if (threads != null) {
                // One builder, marked background, serves every thread's loader.
                SyncCommandBuilder builder = SyncCommandBuilder.from(mContext).withInitiator(RequestInitiator.BACKGROUND);
                for (MailThreadRepresentation thread : threads) {
                    // A representation with a null thread is skipped. Example: with three loaded
                    // and one null, two loaders are queued.
                    if (thread.getMailThread() != null) {
                        addCommand(builder.createStringLoader(
                                new LoadMailsParams<>(getMailboxContext(), thread.getMailThread().getId(), 0, PREFETCH_ITEMS_LIMIT)));
                    }
                }
            }
        }
        return result;
    }
}
