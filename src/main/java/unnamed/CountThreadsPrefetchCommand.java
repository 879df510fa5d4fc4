/*
 * Counts the threads stored for the mailbox context's folder. When fewer than PREFETCH_ITEMS_LIMIT
 * are present, it queues a server id load for the first page of that folder.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.CountThreadsInFolderDbCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class CountThreadsPrefetchCommand extends PrefetchCommand {

    public CountThreadsPrefetchCommand(final Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new CountThreadsInFolderDbCmd(context, new FilterKey<>(mailboxContext.getFolderId(), mailboxContext.getProfile().getLogin())));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // The instanceof test also excludes a null result.
        if (cmd instanceof CountThreadsInFolderDbCmd && result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse resp = (AsyncDbHandler.CommonResponse) result;
            // Example: with the limit at 20 and a stored count of 12, an id loader for offset 0
            // and 20 items is queued; a count of 20 or more, or any error, queues nothing.
            if (resp.getCount() < PREFETCH_ITEMS_LIMIT && resp.getError() == null) {
                LoadMailsParams loadParams = new LoadMailsParams<>(getMailboxContext(), getFolderId(), 0, PREFETCH_ITEMS_LIMIT);
                addCommand(SyncCommandBuilder.from(mContext).createIdLoader(loadParams));
            }
        }
        return result;
    }
}
