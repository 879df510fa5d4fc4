/*
 * Folder sync in two steps. The constructor queues the transport's folder-load command. When that
 * command finishes, onExecuteCommand turns its status into this command's result and, on fresh
 * data, queues a MergeFolders command that writes the list to the database under this login.
 * Results of other commands, including the merge, pass through unchanged.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Brings the account's folders (with their counters) in step with the server after the local
 * changes were sent: the folder list is loaded through the account's transport and merged into
 * the database. The load's status is the command's result.
 */
public class SyncMailboxCommand extends BaseMailboxCommand {

    /**
     * Kept so onExecuteCommand can tell the load's result apart from the merge's by identity.
     */
    private final CommandResult<?, ?> mLoadCommand;

    public SyncMailboxCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        // Which command loads the folders depends on the mailbox's transport.
        mLoadCommand = mailboxContext.getTransport().createLoadFoldersCommand(context, mailboxContext);
        addCommand(mLoadCommand);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T onExecuteCommand(CommandResult<?, T> command) {
        // The base runs the command first; the branches below only read its result.
        T result = super.onExecuteCommand(command);
        if (command == mLoadCommand) {
            // A status that is not OK becomes the result as is. An OK that is not NOT_MODIFIED
            // becomes the result and queues the merge. NOT_MODIFIED, which passes the OK test, is
            // reported as a plain empty OK, so callers see success with no merge. A result that is
            // not a CommandStatus sets nothing.
            if (result instanceof CommandStatus && !(result instanceof CommandStatus.OK)) {
                setResult(result);
            } else if (result instanceof CommandStatus.OK && !(result instanceof CommandStatus.NOT_MODIFIED)) {
                setResult(result);
                // The cast is unchecked: the transport's load is taken to return a folder list.
                List<MailBoxFolder> folders = ((CommandStatus.OK<List<MailBoxFolder>>) result).getData();
                if (folders != null) {
                    // An OK with null data sets the result but queues no merge. The list is copied
                    // into a new ArrayList before it is handed over.
                    addCommand(new MergeFolders(mContext, new MergeChunkToDb.MergeChunkParams<MailBoxFolder>(
                            new ArrayList<MailBoxFolder>(folders), getLogin())));
                }
            } else if (result instanceof CommandStatus.NOT_MODIFIED) {
                // A new empty OK replaces NOT_MODIFIED, and nothing is written to the database.
                setResult(new CommandStatus.OK<>());
            }
        }
        return result;
    }
}
