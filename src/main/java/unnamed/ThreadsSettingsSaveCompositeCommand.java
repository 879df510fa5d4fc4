/*
 * Loads the threads setting from the server. When the load returns an OK status, adds a command
 * that stores the loaded value in local preferences. The local save is queued only from the load's
 * result, so it runs after a successful load, and any other outcome adds no local save.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;

public class ThreadsSettingsSaveCompositeCommand extends SyncCommandChain
{
    public ThreadsSettingsSaveCompositeCommand(Context context, MailboxContext mailboxContext)
    {
        super(context, mailboxContext, ThreadsSettingsLoadCommand.class);

        ServerCommandEmailParams params = new ServerCommandEmailParams(getMailboxContext());
        addCommand(new ThreadsSettingsLoadCommand(context, params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd)
    {
        T t = super.onExecuteCommand(cmd);
        if(cmd instanceof ThreadsSettingsLoadCommand && StatusUtils.statusOK(t))
        {
            CommandStatus.OK ok = (CommandStatus.OK) t;
            addCommand(new ThreadsSettingsSaveLocalCommand(getContext(),
                    new ThreadsSettingsSaveLocalCommand.Params(getMailboxContext(), (Boolean) ok.getData())));
        }
        return t;
    }
}
