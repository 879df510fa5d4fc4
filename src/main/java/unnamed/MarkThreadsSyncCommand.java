/*
 * Sends local thread flag and read-state changes to the server and then clears the local marks. It
 * reacts to the results of commands that the base chain runs. A SelectLocalChangedThreadsDbCmd
 * result is turned into an array and handed to processInChunks. Each MarkThreadCommand for which
 * shouldHandleStatus is false gets a ClearThreadsMarksDbCmd queued for the same thread ids and the
 * mask from getChanges(). createCommand builds a single MarkThreadCommand from a parameter array.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkThreadCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkThreadsSyncCommand extends ChangedThreadsSyncCommand {
    @Override
    protected CommandResult createCommand(Object[] params) {
        // The cast needs the params array to be a real MailThreadRepresentation[] at runtime, not
        // an Object[] holding representations, or it throws ClassCastException.
        return createMarkCommand((MailThreadRepresentation[]) params);
    }

    public MarkThreadsSyncCommand(Context context, MailboxContext mailboxContext) {
        // The mask starts from 0 and sets only the flag/unflag and read/unread bits, so these are
        // the only kinds of thread change this command is built for.
        super(context, mailboxContext, new ChangesBitmask.Builder(0).setFlagUnflagChanged(true).setReadUnreadChanged(true).build());
        // a run that finds no changed threads has nothing to fail
        setResult(new CommandStatus.OK<>());
    }

    @Nullable
    @Override
    protected Object onExecuteCommand(CommandResult cmd) {
        // The base handling runs first. Its return value is passed back unchanged at the end, and
        // the branches below only queue follow-up commands.
        final Object result = super.onExecuteCommand(cmd);
        if (cmd instanceof SelectLocalChangedThreadsDbCmd) {
            AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> response = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>) result;
            // A null or failed response, or one without a list, queues nothing.
            if (response != null && !response.isFailed() && response.getList() != null) {
                final List<MailThreadRepresentation> list = response.getList();
                // The list becomes a typed array, which matches the cast done in createCommand.
                processInChunks(list.toArray(new MailThreadRepresentation[list.size()]));
            }
        } else if (cmd instanceof MarkThreadCommand) {
            final MarkThreadCommand markCmd = (MarkThreadCommand) cmd;
            if (!shouldHandleStatus(markCmd)) {
                final MarkThreadCommand.Params cmdParams = markCmd.getParams();
                // The marks are cleared for exactly the ids that were sent in this mark request,
                // using the same change mask.
                final ClearThreadsMarksDbCmd.ThreadsMarksParams params = new ClearThreadsMarksDbCmd.ThreadsMarksParams(cmdParams.getIds(), getChanges());
                addCommand(new ClearThreadsMarksDbCmd(getSyncContext(), params));
            }
        }
        return result;
    }

    protected MarkThreadCommand createMarkCommand(MailThreadRepresentation... representations) {
        final MarkThreadCommand.Params.Builder builder = new MarkThreadCommand.Params.Builder();
        // An empty array adds nothing to the builder before build is called.
        for (MailThreadRepresentation representation : representations) {
            builder.add(representation);
        }
        return new MarkThreadCommand(getSyncContext(), builder.build(getMailboxContext()));
    }

}
