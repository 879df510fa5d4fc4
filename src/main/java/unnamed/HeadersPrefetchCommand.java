/*
 * Queues a count of the messages stored in one folder, then, depending on that count, a background
 * server load of the folder's first page. The folder id is passed separately from the mailbox
 * context and kept in a field, because both the count key and the later load use it.
 */
package unnamed;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.prefetch.MessagesCountInFolderCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Performs headers prefetching. If already loaded headers count is smaller than {@link #PREFETCH_ITEMS_LIMIT}
 * enqueue sync command to download all headers until the limit will be reached.
 */
@LogConfig(logTag = "HeadersPrefetch", logLevel = Level.I)
public class HeadersPrefetchCommand extends PrefetchCommand {

    private final long folderId;

    public HeadersPrefetchCommand(CommonDataManager dataManager, MailboxContext mailboxContext, long folderId) {
        super(dataManager, mailboxContext);
        this.folderId = folderId;
        addCommand(new MessagesCountInFolderCommand(dataManager.getApplicationContext(), new FilterKey<>(this.folderId, mailboxContext.getProfile().getLogin())));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        final T result = super.onExecuteCommand(cmd);
        if (cmd instanceof MessagesCountInFolderCommand) {
            final AsyncDbHandler.CommonResponse resp = (AsyncDbHandler.CommonResponse) result;
            // A null response, a count at or above the limit, or an error skips the load. For
            // example, 5 stored headers queue a load at offset 0 for 20 items.
            if (resp != null && resp.getCount() < PREFETCH_ITEMS_LIMIT && resp.getError() == null) {
                LoadMailsParams loadParams = new LoadMailsParams<>(getMailboxContext(), folderId, 0, PREFETCH_ITEMS_LIMIT);
                addCommand(SyncCommandBuilder.from(mContext).withInitiator(RequestInitiator.BACKGROUND).createLoader(loadParams));
            }
        } else if (cmd instanceof StandardSyncMailItemsCommand) {
            // A sync result becomes null when this command was cancelled or the status is not OK,
            // so only a successful, uncancelled sync passes its result on.
            return isCancelled() || !ServerCommandBase.statusOK(result) ? null : result;
        }
        return result;
    }
}
