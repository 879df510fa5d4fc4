/*
 * Sync-pool command that loads messages grouped by thread, keyed by String ids. createSyncCommand
 * delegates to the createMessageLoader hook, so a subclass can swap the loader by overriding only
 * that method.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;

@ExecutionPool(pool = "SYNC")
public class SyncMessagesCommand extends SyncMailItemsCommand
{
    public SyncMessagesCommand(Context context, LoadMailsParams params, RequestInitiator requestInitiator)
    {
        super(context, params, requestInitiator);
    }

    protected CheckNewItemsBase<MailMessage, String, MailThread> createMessageLoader(Context context, LoadMailsParams<String> params, RequestInitiator initiator)
    {
        // Default loader is CheckNewThreads; the raw params from createSyncCommand arrive here
        // unchecked as LoadMailsParams<String>.
        return new CheckNewThreads(context, params, initiator);
    }

    @Override
    public MailsLoaderCommand createSyncCommand(Context context, LoadMailsParams params, RequestInitiator initiator)
    {
        return createMessageLoader(context, params, initiator);
    }

    @Override
    public Object copy()
    {
        return createCopy();
    }

    public SyncMailItemsCommand createCopy()
    {
        // Copies carry only context, params and initiator.
        return new SyncMessagesCommand(getContext(), ((LoadMailsParams) getParams()), getRequestInitiator());
    }
}
