/*
 * Queues a single background string loader for one thread's messages. It starts at offset 0 and is
 * capped at PREFETCH_ITEMS_LIMIT.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the headers of the messages of one thread from the server.
 */
@LogConfig(logTag = "ThreadHeadersPrefetch", logLevel = Level.I)
public class ThreadHeadersPrefetchCommand extends PrefetchCommand {

    public ThreadHeadersPrefetchCommand(Context context, MailboxContext mailboxContext, String threadId) {
        super(context, mailboxContext);
        // The loader is built here, so the command has all its work queued once constructed.
        addCommand(SyncCommandBuilder.from(context).withInitiator(RequestInitiator.BACKGROUND)
                .createStringLoader(new LoadMailsParams<>(mailboxContext, threadId, 0, PREFETCH_ITEMS_LIMIT)));
    }
}
