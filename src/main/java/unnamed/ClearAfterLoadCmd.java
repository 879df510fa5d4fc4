/*
 * Runs a load command and then a sync command as a chain, and skips the sync when the load already
 * produced rows. onExecuteCommand checks each finished command, but it inspects the response only
 * for the load command. A non-null, non-failed response with a positive count removes every
 * remaining queued command, so the sync step never runs.
 */
package unnamed;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class ClearAfterLoadCmd<T, ID> extends SyncCommandChain {

    private CommandStatusUtils<LoadMailsParams<ID>, T, Integer> loadCommand;

    public ClearAfterLoadCmd(Context context, MailboxContext mailboxContext, CommandStatusUtils<LoadMailsParams<ID>, T, Integer> loadCommand,
                             SyncMailItemsCommand<?, ?, ?> syncMailItemsCommand) {
        super(context, mailboxContext, SyncMailItemsCommand.class);
        this.loadCommand = loadCommand;
        addCommand(this.loadCommand);
        addCommand(syncMailItemsCommand);
    }

    @CheckForNull
    @Nullable
    @Override
    protected <V> V onExecuteCommand(CommandResult<?, V> cmd) {
        V result = super.onExecuteCommand(cmd);
        if (cmd == loadCommand) {
            if (result != null && !((AsyncDbHandler.CommonResponse<?, ?>)result).isFailed() && ((AsyncDbHandler.CommonResponse) result).getCount() > 0) {
                removeAllCommands();
            }
        }
        return result;
    }

}
