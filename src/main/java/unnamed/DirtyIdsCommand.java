/*
 * Selects the ids of dirty messages in one folder and, when any are found, queues an
 * UpdateMoveFlagCommand for them with FOLDER_NULL and the move bit index. The constructor seeds
 * the group with the selection command, and onExecuteCommand inspects each finished sub-command to
 * append the follow-up.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.SelectDirtyIdsInFolder;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class DirtyIdsCommand extends Command<Void, CommandStatus<?>> {

    private final MailboxContext mailboxContext;
    private final Context context;

    public DirtyIdsCommand(Context context, MailboxContext mailboxContext, long folderId) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        addCommand(new SelectDirtyIdsInFolder<>(context, new SelectDirtyIdsInFolder.DirtyIdsParams<>(
                mailboxContext, folderId, SelectDirtyIdsInFolder.DirtyIdsQuery.MESSAGE_QUERY)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T rc = super.onExecuteCommand(command);
        // Cancelled or null results are passed back unchanged; otherwise the result is cast to
        // CommonResponse, whose object is expected to be a String array of ids.
        if (!command.isCancelled() && command instanceof SelectDirtyIdsInFolder && rc != null) {
            final String[] ids = (String[]) ((AsyncDbHandler.CommonResponse) rc).getObj();
            // A null or empty array adds nothing, so the group ends right after the selection.
            if (ids != null && ids.length > 0) {
                addCommand(createFollowUpCommand(context, mailboxContext, ids));
            }
        }

        return rc;
    }

    private CommandResult<?, ?> createFollowUpCommand(Context context, MailboxContext mailboxContext, String[] strings) {
        return new UpdateMoveFlagCommand(context, mailboxContext, MailBoxFolder.FOLDER_NULL, ChangesBitmask.MOVE_BIT_INDEX, strings);
    }
}
