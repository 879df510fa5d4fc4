/*
 * Send flow that loads attachments, builds the message and sends it. When the Sent-folder setting
 * is enabled for the profile's login, it then appends the sent message to the Sent folder, marked
 * as seen.
 */
package unnamed;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ForwardSendCommand extends SendMessageFlow {
    ForwardSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        // The setting is read once, while the flow is being constructed.
        if (shouldSaveToSent(context, mailboxContext)) {
            // store message in 'Sent' folder using IMAP
            addStep(createAttachmentsCheckStep()).chainStep(createBuildMessageStep()).chainStep(createSendSizeStep()).chainStep(createImapMessageStep(MailBoxFolder.FOLDER_ID_SENT, Flags.Flag.SEEN));
        } else {
            // just send message w/o saving in 'Sent' folder
            addStep(createAttachmentsCheckStep()).chainStep(createBuildMessageStep()).chainStep(createSendSizeStep());
        }
    }
}
