/*
 * Runs a threads-setting save chain synchronously from inside a command assigned to the SYNC pool,
 * and returns the chain's result cast to a command status. The chain is built once, in the
 * constructor, and getCommand exposes it.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

@ExecutionPool(pool = "SYNC")
public class ThreadsSettingsSaveAllSyncCommand extends CommandResult<ThreadsSettingsSaveAllCommand.Params, CommandStatus<?>>
{

    private final ThreadsSettingsSaveAllCommand saveCommand;

    public ThreadsSettingsSaveAllSyncCommand(Context context, ThreadsSettingsSaveAllCommand.Params params)
    {
        // The wrapper keeps null params; the given params go only to the chain.
        super(null);
        saveCommand = new ThreadsSettingsSaveAllCommand(context, params);
    }

    @Override
    protected CommandStatus<?> onExecute()
    {
        return executeSync();
    }

    protected CommandStatus<?> executeSync()
    {
        return (CommandStatus<?>) saveCommand.execute();
    }

    public ThreadsSettingsSaveAllCommand getCommand()
    {
        return saveCommand;
    }
}
