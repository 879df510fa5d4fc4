/*
 * Switches a profile's transport in three queued steps: clearing push folder filter info,
 * switching in the database, then saving the transport type.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.CleanPushFolderFiltersInfo;
import ru.pelraro.mailbox.cmd.database.SwitchTransportDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SwitchTransportGroupCommand extends CommandGroup {

    public SwitchTransportGroupCommand(Context context, MailboxProfile profile) {
        addCommand(new CleanPushFolderFiltersInfo(context, profile.getLogin()));
        addCommand(new SwitchTransportDbCmd(context, profile));
        addCommand(new SaveTransportTypeCommand(context, profile));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SwitchTransportDbCmd) {
            // A cancelled, null or failed database switch drops the remaining commands, so the
            // type is not saved, and the group result becomes ERROR.
            if (command.isCancelled() || result == null || ((AsyncDbHandler.CommonResponse) result).isFailed()) {
                removeAllCommands();
                setResult(new CommandStatus.ERROR<>());
            }
        }
        if (command instanceof SaveTransportTypeCommand) {
            // OK is set whenever the save step has run, whatever that step's own result.
            setResult(new CommandStatus.OK<>());
        }
        return result;
    }

    /**
     * Empty, so cancelling this group has no effect.
     */
    @Override
    public void cancel() {}
}
