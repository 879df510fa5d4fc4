/*
 * Updates a mail filter on the server. When the update returns OK and the command is not
 * cancelled, keeps the returned filter id and queues a filter sync command; until then getFilterId
 * returns null. The update is added after whatever the parent constructor queues.
 */
package unnamed;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.UpdateFilterCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class UpdateFilterSyncCommand extends FilterExistenceCommand
{

    private String filterId;

    public UpdateFilterSyncCommand(Context context, MailboxContext mailboxContext,
                                   FilterParameters filterParameters, String actualName)
    {
        super(context, mailboxContext, filterParameters, actualName);
        addCommand(new UpdateFilterCommand(context, new UpdateFilterCommand.Params(mailboxContext, filterParameters, actualName)));
    }

    public String getFilterId()
    {
        return filterId;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd)
    {
        T t = super.onExecuteCommand(cmd);
        // A cancelled command skips both the id and the sync, even if the update succeeded.
        if(cmd instanceof UpdateFilterCommand && t != null && StatusUtils.statusOK(t) && !isCancelled())
        {
            CommandStatus.OK ok = (CommandStatus.OK) t;
            UpdateFilterCommand updateFilterCommand = (UpdateFilterCommand) cmd;
            // The OK data is read through the update command as an add-filter result that holds
            // the id.
            AddFilterCommand.Result data = updateFilterCommand.getOkData(ok);
            filterId = data.getId();
            addCommand(new SyncFiltersCommand(mContext, getMailboxContext()));
        }
        return t;
    }
}
