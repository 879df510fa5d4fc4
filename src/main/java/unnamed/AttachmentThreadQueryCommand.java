/*
 * Overrides the ThreadQueryCommand hook that builds the thread select so that it returns a
 * SelectMailWithAttachmentInThread created on the application context.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.cmd.prefetch.SelectMailWithAttachmentInThread;
import ru.pelraro.mailbox.content.MailboxContext;

public class AttachmentThreadQueryCommand extends ThreadQueryCommand {


    public AttachmentThreadQueryCommand(MailboxContext mailboxContext, Context context) {
        super(mailboxContext, context);
    }

    @NonNull
    @Override
    protected SelectMessagesInThreadDbCmd createSelectCommand(SelectMessagesInThreadDbCmd.Params params) {
        // Passes the caller's params through unchanged, so the only difference in this subclass is
        // which select command type runs.
        return new SelectMailWithAttachmentInThread(getAppContext(), params);
    }

}
