/*
 * Updates a flag on a set of mail messages through one database command and turns its database
 * response into a command status. A successful response becomes an OK status carrying the undo
 * registry. A failed one becomes an ERROR status with its error. Either status replaces the
 * returned value and is set as this command's result.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageFlag;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkMessageFlagCommand extends BaseMailboxCommand
{

    public MarkMessageFlagCommand(Context context, MailboxContext mailboxContext,
                                  MarkOperation operation, String[] ids)
    {
        super(context, mailboxContext);
        addCommand(new UpdateMailMessageFlag(context, new UpdateMailMessageFlag.Params(
                getMailboxContext(), operation, ids)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd)
    {
        T t = super.onExecuteCommand(cmd);
        // Results of other types are returned unchanged, and no result is set for them.
        if(t instanceof AsyncDbHandler.CommonResponse)
        {
            if(!((AsyncDbHandler.CommonResponse) t).isFailed())
            {
                SqlTableRegistry undoHolder = ((AsyncDbHandler.CommonResponse) t).getUndoHolder();
                t = (T) new CommandStatus.OK<SqlTableRegistry>(undoHolder);
                setResult(t);
            }
            else
            {
                t = (T) new CommandStatus.ERROR<>(((AsyncDbHandler.CommonResponse) t).getError());
                setResult(t);
            }
        }
        return t;
    }
}
