/*
 * Builds the reply send flow: attachment check, message build and a send-size step. When saving to
 * Sent is on, it adds an IMAP step that stores the message in Sent flagged seen, followed by a
 * converter step. Otherwise it ends with an IMAP result step.
 */
package unnamed;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ReplySendCommand extends SendMessageFlow {
    ReplySendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        if ( shouldSaveToSent(context, mailboxContext)) {
            addStep(createAttachmentsCheckStep()).chainStep(createBuildMessageStep()).chainStep(createSendSizeStep()).chainStep(createImapMessageStep(MailBoxFolder.FOLDER_ID_SENT, Flags.Flag.SEEN))
                    .chainStep(createConverterStep());
        } else {
            addStep(createAttachmentsCheckStep()).chainStep(createBuildMessageStep()).chainStep(createSendSizeStep()).chainStep(createImapResultStep());
        }
    }
}
