/*
 * Folder sync command on top of MailsLoadCommand whose loader is a
 * CheckNewThreadsInFoldersWithUpdater built from the same context, params and initiator.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncFoldersCommand2 extends MailsLoadCommand
{
    public SyncFoldersCommand2(Context context, MailboxContext mailboxContext)
    {
        super(context, mailboxContext);
    }

    public SyncFoldersCommand2(Context context, LoadMailsParams params, RequestInitiator initiator)
    {
        super(context, params, initiator);
    }

    @Override
    public MailsLoaderCommand createSyncCommand(Context context, LoadMailsParams params, RequestInitiator initiator)
    {
        return new CheckNewThreadsInFoldersWithUpdater(context, params, initiator);
    }

    @Override
    public Object copy()
    {
        return createCopy();
    }

    public SyncMailItemsCommand createCopy()
    {
        // A copy is built from this command's context, params and request initiator only; no other
        // state of this instance is carried over.
        return new SyncFoldersCommand2(getContext(), ((LoadMailsParams) getParams()), getRequestInitiator());
    }
}
