/*
 * Moves messages into each folder that a query selects for the profile's login, queuing one move
 * command per folder after the query returns. The group starts with an OK result, and the first
 * failing move replaces it.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.MoveMessageToFolder;
import ru.pelraro.mailbox.cmd.database.SelectFoldersWithMoveFlagCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class MoveMessagesWithFlagCommand extends BaseMailboxCommand {

    private final boolean moveFlag;
    private final Context context;
    private final MailboxContext mailboxContext;

    public MoveMessagesWithFlagCommand(Context context, MailboxContext mailboxContext, boolean moveFlag) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.moveFlag = moveFlag;
        addCommand(new SelectFoldersWithMoveFlagCommand(context, mailboxContext.getProfile().getLogin()));
        setResult(new CommandStatus.OK<>());
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        // If the query status is not OK, no moves are queued and the result stays the OK set in
        // the constructor.
        if (command instanceof SelectFoldersWithMoveFlagCommand) {
            if (CommandStatusUtils.statusOK(result)) {
                final List<MailBoxFolder> folders = (List<MailBoxFolder>) ((AsyncDbHandler.CommonResponse) result).getList();
                if (folders == null || folders.isEmpty()) {
                    return result;
                }
                for (MailBoxFolder folder : folders) {
                    // Moves are added while the group runs, and each one's result is handled in
                    // the branch below.
                    addCommand(new MoveMessageToFolder(context, mailboxContext, folder, moveFlag));
                }
                return result;
            }
        } else if (command instanceof MoveMessageToFolder) {
            // A move's result is taken only while none is set, the result is still NOT_EXECUTED,
            // or it is OK and this move failed. Once a failure is stored the result is no longer
            // OK, so later moves do not overwrite it.
            if (getResult() == null || getResult() instanceof CommandStatus.NOT_EXECUTED
                    || (StatusUtils.statusOK(getResult()) && !StatusUtils.statusOK(result))) {
                setResult(result);
            }
        }
        return result;
    }
}
