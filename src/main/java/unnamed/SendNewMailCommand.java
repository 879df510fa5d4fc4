/*
 * Builds the new-mail send flow: attachment check, message build and a send-size step. When saving
 * to Sent is on, it adds an IMAP step storing the message in Sent as seen, followed by the default
 * action. Otherwise the result action follows directly after the send-size step.
 */
package unnamed;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class SendNewMailCommand extends SendMessageFlow {
    public SendNewMailCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        if (shouldSaveToSent(context, mailboxContext)) {
            addStep(createAttachmentsCheckStep()).chainStep(createBuildMessageStep()).chainStep(createSendSizeStep()).chainStep(createImapMessageStep(MailBoxFolder.FOLDER_ID_SENT, Flags.Flag.SEEN)).chainAction(createDefaultStep());
        } else {
            addStep(createAttachmentsCheckStep()).chainStep(createBuildMessageStep()).chainStep(createSendSizeStep()).chainAction(createResultStep());
        }
    }
}
