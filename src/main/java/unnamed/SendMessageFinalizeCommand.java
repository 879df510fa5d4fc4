/*
 * Send-flow variant whose proceed step queues only the finalize command supplied by
 * SendMessageBaseCommand.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

public class SendMessageFinalizeCommand extends SendMessageBaseCommand {
    public SendMessageFinalizeCommand(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, mailboxContext, sendMailParameters);
    }

    @Override
    protected void proceed() {
        addFinalizeCommand();
    }
}
