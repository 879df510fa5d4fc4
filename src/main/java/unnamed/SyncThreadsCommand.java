/*
 * Sync-pool command that loads threads by Long folder id. createSyncCommand delegates to the
 * createThreadLoader hook, which returns a CheckNewThreadsInFolders. onExecute and cancel only
 * call the base versions.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "SYNC")
@LogConfig(logTag = "SyncThreadsCommand", logLevel = Level.D)
public class SyncThreadsCommand extends SyncMailItemsCommand
{
    public SyncThreadsCommand(Context context, LoadMailsParams params, RequestInitiator requestInitiator)
    {
        super(context, params, requestInitiator);
    }

    protected CheckNewItemsBase<MailThread, Long, MailBoxFolder> createThreadLoader(Context context, LoadMailsParams<Long> params, RequestInitiator initiator)
    {
        // Override this hook to change the loader; params arrive unchecked from the raw
        // createSyncCommand signature.
        return new CheckNewThreadsInFolders(context, params, initiator);
    }

    @Override
    public MailsLoaderCommand createSyncCommand(Context context, LoadMailsParams params, RequestInitiator initiator)
    {
        return createThreadLoader(context, params, initiator);
    }

    @Override
    public Object copy()
    {
        return createCopy();
    }

    public SyncMailItemsCommand createCopy()
    {
        // A copy is built from context, params and initiator only.
        return new SyncThreadsCommand(getContext(), ((LoadMailsParams) getParams()), getRequestInitiator());
    }

    @Override
    public CommandStatus<?> onExecute()
    {
        return super.onExecute();
    }

    /**
     * Declared synchronized, so this override holds this command's monitor while the base
     * setResult runs.
     */
    @Override
    public synchronized void setResult(CommandStatus status)
    {
        super.setResult(status);
    }

    @Override
    public void cancel()
    {
        super.cancel();
    }
}
