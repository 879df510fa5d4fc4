/*
 * Base command for syncing mail items keyed by Long folder ids, where the loader reports
 * MailBoxFolder results. The sync chain it builds is a FolderIdsLoader. That chain watches
 * completed commands and gathers the ids of the folders returned by CheckNewEmailsWithUpdater
 * runs. It ends the sync once any folder id has been gathered. Subclasses supply the loader
 * command itself.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class MailsLoadCommand<T extends Identifier<String>> extends SyncMailItemsCommand<T, Long, MailBoxFolder>
{

    public MailsLoadCommand(Context context, MailboxContext mailboxContext)
    {
        // Fixed default parameters for the given mailbox, with the standard initiator and no
        // callback.
        super(context, new LoadMailsParams<>(mailboxContext, Long.valueOf(0L), 0, 60), RequestInitiator.STANDARD, null);
    }

    public MailsLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator)
    {
        super(context, params, initiator, null);
    }

    public MailsLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator, @Nullable LoadCallback<T> callback)
    {
        super(context, params, initiator, callback);
    }

    @Override
    protected MailItemsSyncChain<T, MailBoxFolder> createSyncChain(Context context, LoadMailsParams<Long> params, MailsLoaderCommand<T, Long, MailBoxFolder> loader, LoadCallback<T> callback)
    {
        // The params and callback are not passed on; the chain gets only the mailbox context and
        // the loader, and its own callback slot is null.
        return new FolderIdsLoader<>(context, getMailboxContext(), loader);
    }

    static class FolderIdsLoader<T extends Identifier<String>> extends MailItemsSyncChain<T, MailBoxFolder>
    {
        protected FolderIdsLoader(Context context, MailboxContext mailboxContext, MailsLoaderCommand<T, ?, ?> loader)
        {
            super(context, mailboxContext, loader, null);
        }

        @Override
        protected void onCommandCompleted(MailsLoaderCommand<?, ?, ?> command, MailsLoaderCommand.MailsResult<T, MailBoxFolder> result)
        {
            super.onCommandCompleted(command, result);
            // Only results from a CheckNewEmailsWithUpdater feed folder ids into the chain; other
            // commands get just the base handling.
            if (command instanceof CheckNewEmailsWithUpdater)
            {
                List<Long> threadFolderIds = getThreadFolderIds(result.getItems());
                addFolderIds(threadFolderIds);
            }
        }

        private List<Long> getThreadFolderIds(List<MailBoxFolder> threads)
        {
            List<Long> threadFolderIds = new ArrayList<>();
            for (MailBoxFolder thread : threads)
            {
                threadFolderIds.add(thread.getId());
            }
            return threadFolderIds;
        }

        @Nullable
        @Override
        protected <T> T onExecuteCommand(CommandResult<?, T> cmd)
        {
            T t = super.onExecuteCommand(cmd);
            // Checked after every executed command: as soon as the collected folder-id list is
            // non-empty the sync is completed, and the command's result is still returned.
            if (!getFolderIds().isEmpty())
            {
                completeSync();
            }
            return t;
        }
    }
}
