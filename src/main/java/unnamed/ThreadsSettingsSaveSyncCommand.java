/*
 * Runs the load-then-save-locally threads-setting chain synchronously inside a command assigned to
 * the SYNC pool, and returns the chain's outcome cast to a command status. The chain is built
 * once, in the constructor, from the given context and mailbox context.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

@ExecutionPool(pool = "SYNC")
public class ThreadsSettingsSaveSyncCommand extends CommandResult<Void, CommandStatus<?>>
{

    private final ThreadsSettingsSaveCompositeCommand compositeCommand;

    public ThreadsSettingsSaveSyncCommand(Context context, MailboxContext mailboxContext)
    {
        super(null);
        compositeCommand = new ThreadsSettingsSaveCompositeCommand(context, mailboxContext);
    }

    @Override
    protected CommandStatus<?> onExecute()
    {
        return executeSync();
    }

    protected CommandStatus<?> executeSync()
    {
        return (CommandStatus<?>) compositeCommand.execute();
    }
}
