/*
 * Overrides the ThreadQueryCommand hook that builds the thread select so that it returns a
 * SelectBodylessMailsInThread created on the application context.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.cmd.prefetch.SelectBodylessMailsInThread;
import ru.pelraro.mailbox.content.MailboxContext;

public class BodylessThreadQueryCommand extends ThreadQueryCommand {
    public BodylessThreadQueryCommand(Context context, MailboxContext mailboxContext) {
        super(mailboxContext, context);
    }

    @NonNull
    @Override
    protected SelectMessagesInThreadDbCmd createSelectCommand(SelectMessagesInThreadDbCmd.Params params) {
        // The params pass through unchanged, so only the select command type differs from other
        // ThreadQueryCommand subclasses.
        return new SelectBodylessMailsInThread(getAppContext(), params);
    }
}
