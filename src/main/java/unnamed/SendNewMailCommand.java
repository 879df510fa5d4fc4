package unnamed;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

public class SendNewMailCommand extends SendMessageFlow {
    public SendNewMailCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        if (shouldSaveToSent(context, mailboxContext)) {
            // When sent mail is kept, the message is appended over IMAP marked SEEN before the
            // default step.
            addStep(createAttachmentsCheckStep()).addStep(createBuildMessageStep()).addStep(createSendSizeStep()).addStep(createImapMessageStep(500000L, Flags.Flag.SEEN)).addStep(createDefaultStep());
        } else {
            addStep(createAttachmentsCheckStep()).addStep(createBuildMessageStep()).addStep(createSendSizeStep()).addStep(createResultStep());
        }
    }
}
