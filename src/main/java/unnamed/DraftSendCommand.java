/*
 * Send-flow variant whose proceed step queues only the draft command supplied by
 * SendMessageBaseCommand.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

public class DraftSendCommand extends SendMessageBaseCommand {

    public DraftSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, mailboxContext, sendMailParameters);
    }

    @Override
    protected void proceed() {
        addDraftCommand();
    }
}
