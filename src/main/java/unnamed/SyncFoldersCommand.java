package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reads the stored folders, then loads the folder list from the server and merges it.
 */
public class SyncFoldersCommand extends BaseMailboxCommand {

    private CommandResult<?, ?> pendingCommand;

    public SyncFoldersCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        // Subcommands run in the arbitor's pool they name (one database thread), so two syncs of
        // an account never merge side by side.
        setExecutor(new RequestArbitorExecutor(context));
        addCommand(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        final T item = super.onExecuteCommand(command);

        if (command instanceof LoadFolders) {
            // the stored folders do not end a reload: folders made on the server since come only from it
            pendingCommand = getMailboxContext().getTransport().createLoadFoldersCommand(mContext, getMailboxContext());
            addCommand(pendingCommand);
        } else if (command == pendingCommand) {
            // NOT_MODIFIED is an OK status but carries no list, so it must be excluded before
            // reading data.
            if (StatusUtils.statusOK(item) && !isNotModified(item)) {
                final List<MailBoxFolder> list = ((CommandStatus.OK<List<MailBoxFolder>>) item).getData();
                final MergeChunkToDb.MergeChunkParams<MailBoxFolder> syncParams = new MergeChunkToDb.MergeChunkParams<MailBoxFolder>(new ArrayList<MailBoxFolder>(list), getMailboxContext().getProfile().getLogin());
                addCommand(new MergeFolders(mContext, syncParams));
            }
        }
        return item;
    }

    private static <T> boolean isEmpty(List<T> list) {
        return list == null || list.size() == 0;
    }
    
    private boolean isNotModified(Object arg) {
    	return arg instanceof CommandStatus.NOT_MODIFIED;
    }
}
