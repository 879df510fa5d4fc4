package unnamed;

import ru.pelraro.mailbox.cmd.ExecutionPool;

/**
 * Runs the given commands in the sync pool.
 */
@ExecutionPool(pool = "SYNC")
public class SyncBatchCommand extends LastExecutedCommandTracker
{
    /**
     * Commands are added in argument order.
     */
    public SyncBatchCommand(CommandResult<?, ?>... commands)
    {
        for (CommandResult<?, ?> command : commands)
        {
            addCommand(command);
        }
    }
}
