/*
 * Sends locally changed messages to the server as one request. onExecuteCommand is called as each
 * queued command finishes. The select's result decides whether a request is queued. The request's
 * status then decides between clearing the change flags and making its failure the result of the
 * whole run. mIds and mRequest carry the state between those two calls.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends local changes to the server: the subclass adds the select command that finds the changed
 * messages; their ids go to the request that {@link #createCommand} builds, and once the server
 * took it, {@link #clearChanges} drops the local change flags.
 */
public abstract class MailboxRequest<C extends CommandResult<?, ? extends CommandStatus<?>>> extends BaseMailboxCommand {

    /**
     * The request queued for the current changes. It is compared by identity, so only its own
     * status can clear the flags or fail the run.
     */
    private C mRequest;

    private String[] mIds;

    protected MailboxRequest(Context context, MailboxContext mailboxContext, boolean background) {
        super(context, mailboxContext, background);
        // a run that finds no changes has nothing to fail
        setResult(new CommandStatus.OK<>());
    }

    protected abstract C createCommand(String... ids);

    protected abstract void clearChanges(String[] ids);

    @Override
    public <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SelectChangedMailsCommand) {
            String[] ids = readChangedIds(result);
            // An empty or unreadable select result queues nothing, so the OK set in the
            // constructor stays the outcome.
            if (ids != null && ids.length > 0) {
                mIds = ids;
                mRequest = createCommand(ids);
                addCommand(mRequest);
            }
        } else if (command == mRequest && result instanceof CommandStatus.OK) {
            // mIds holds the same ids the request was built from.
            clearChanges(mIds);
        } else if (command == mRequest && result instanceof CommandStatus) {
            setResult((CommandStatus<?>) result);
        }
        return result;
    }

    /**
     * Accepts the select result in three forms: bare, wrapped in a CommandStatus, or inside a
     * CommonResponse. Anything else gives null.
     */
    static String[] readChangedIds(Object result) {
        Object data = result instanceof CommandStatus ? ((CommandStatus<?>) result).getData() : result;
        if (data instanceof AsyncDbHandler.CommonResponse) {
            data = ((AsyncDbHandler.CommonResponse<?, ?>) data).getObj();
        }
        if (data instanceof SelectChangedMailsCommand.ChangedMessages) {
            List<String> ids = ((SelectChangedMailsCommand.ChangedMessages) data).getMessageIds();
            return ids.toArray(new String[ids.size()]);
        }
        return null;
    }
}
