/*
 * Sync-pool command whose loader is a SearchMessagesLoadCommand; copy() rebuilds it from the same
 * context, params and initiator.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

@ExecutionPool(pool = "SYNC")
public class SyncLoadMailsCommand extends SyncMailItemsCommand
{
    public SyncLoadMailsCommand(Context context, LoadMailsParams params, RequestInitiator id)
    {
        super(context, params, id);
    }

    @Override
    public MailsLoaderCommand createSyncCommand(Context context, LoadMailsParams params, RequestInitiator initiator)
    {
        // Settings are read through this command's stored context via getContext(), not through
        // the context argument, which is only handed to the loader.
        return new SearchMessagesLoadCommand(context, params, SettingsHelper.from(getContext()).getSettings(), initiator);
    }

    @Override
    public Object copy()
    {
        return createCopy();
    }

    public SyncMailItemsCommand createCopy()
    {
        return new SyncLoadMailsCommand(getContext(), ((LoadMailsParams) getParams()), getRequestInitiator());
    }
}
