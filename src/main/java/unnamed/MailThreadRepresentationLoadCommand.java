/*
 * Runs a single SelectMTRCommand for a folder and representation id as a command group. It
 * captures the representation that the command returns, and getRepresentation exposes it.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectMTRCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class MailThreadRepresentationLoadCommand extends CommandGroup {

    private MailThreadRepresentation representation;

    public MailThreadRepresentationLoadCommand(Context context, String currentFolderId, long representationId) {
        addCommand(new SelectMTRCommand(context, new SelectMTRCommand.ThreadFolderParams(currentFolderId, representationId)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        // The base class handles the command first, even for a command type that is rejected
        // below.
        T res = super.onExecuteCommand(command);
        if (command instanceof SelectMTRCommand) {
            representation = ((AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?>) res).getItem();
            return res;
        }
        throw new IllegalStateException("use only for SelectMTRCommand");
    }

    public MailThreadRepresentation getRepresentation() {
        // Null until the select command has been executed.
        return representation;
    }
}
