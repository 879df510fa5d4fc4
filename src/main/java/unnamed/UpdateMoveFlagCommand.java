/*
 * Moves or marks mail messages in the database and gathers undo data for the change. The
 * constructor queues up to three commands in order: a load of the source folder unless it is
 * FOLDER_NULL, the given move command, and an update of the folder's last message id. Each
 * successful database response merges its undo tables into one shared registry and sets an OK
 * status carrying it, so the final result covers every step. A failed response sets an ERROR
 * status instead, and a missing folder drops the remaining commands.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.database.UpdateFolderLastMessageId;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageMove;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateMoveFlag", logLevel = Level.V)
public class UpdateMoveFlagCommand extends BaseMailboxCommand
{

    private final long folderId;

    /**
     * Shared by all steps; every OK result carries this same object.
     */
    private final SqlTableRegistry undoHolder = new SqlTableRegistry();

    public UpdateMoveFlagCommand(Context context,
                                 MailboxContext mailboxContext,
                                 long folderId, int bitIndex, String[] ids)
    {
        this(context, mailboxContext, folderId, ids,
                new UpdateMailMessageMove(
                        context,
                        new UpdateMailMessageMove.Params(mailboxContext, folderId, bitIndex, ids)
                )
        );
    }

    public UpdateMoveFlagCommand(Context context,
                                 MailboxContext mailboxContext,
                                 long folderId, String[] ids, UpdateMailMessageMove cmd)
    {
        super(context, mailboxContext);
        this.folderId = folderId;

        // FOLDER_NULL skips the check that the source folder exists.
        if (folderId != MailBoxFolder.FOLDER_NULL)
        {
            addCommand(new LoadFolderDirect(context,
                            new FilterKey<>(folderId, mailboxContext.getProfile().getLogin()))
            );
        }

        addCommand(cmd);

        // setting marker to lastMessageId for folder
        Arrays.sort(ids);
        // The sort uses string order and reorders the caller's array in place, so for {"9","10"}
        // the marker becomes "10". ids must hold at least one element, or this index throws.
        String lastMessageId = ids[0];
        addCommand(new UpdateFolderLastMessageId(context, new UpdateFolderLastMessageId.Params(mailboxContext, folderId, lastMessageId, false)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd)
    {
        T t = super.onExecuteCommand(cmd);
        // A folder load that found nothing stops the chain and reports the missing folder id.
        if(cmd instanceof LoadFolderDirect && t instanceof AsyncDbHandler.CommonResponse
                && ((AsyncDbHandler.CommonResponse) t).getObj() == null)
        {
            removeAllCommands();
            setResult(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(folderId));
        }
        else if(t instanceof AsyncDbHandler.CommonResponse)
        {
            // A folder load that did find the folder also passes through here as a database
            // response.
            if(CommandStatusUtils.statusOK((AsyncDbHandler.CommonResponse) t))
            {
                SqlTableRegistry tableRegistry = ((AsyncDbHandler.CommonResponse) t).getUndoHolder();
                if(tableRegistry != null)
                {
                    for(SqlTableInfo tableInfo : tableRegistry.getTables())
                    {
                        undoHolder.addTable(tableInfo);
                    }
                }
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
