/*
 * Saves the threads setting first on the server and then in local preferences, as a chain of two
 * commands built from the same mailbox context and enabled flag. The server command is added
 * before the local one, so it is queued first.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ThreadsSettingsSaveServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class ThreadsSettingsSaveAllCommand extends SyncCommandChain
{
    public ThreadsSettingsSaveAllCommand(Context context, Params params)
    {
        super(context, params.mailboxContext, ThreadsSettingsSaveServerCommand.class);

        ThreadsSettingsSaveServerCommand.Params serverParams =
                new ThreadsSettingsSaveServerCommand.Params(params.mailboxContext, params.enabled);
        addCommand(new ThreadsSettingsSaveServerCommand(context, serverParams));

        ThreadsSettingsSaveLocalCommand.Params localParams =
                new ThreadsSettingsSaveLocalCommand.Params(params.mailboxContext, params.enabled);
        addCommand(new ThreadsSettingsSaveLocalCommand(context, localParams));
    }

    /**
     * Carries the mailbox context and enabled flag that both commands receive.
     */
    public static class Params
    {
        private final MailboxContext mailboxContext;

        private final boolean enabled;

        public Params(MailboxContext mailboxContext, boolean enabled)
        {
            this.mailboxContext = mailboxContext;
            this.enabled = enabled;
        }
    }

}
