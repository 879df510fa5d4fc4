/*
 * Builds a send flow that checks attachments, builds the message, and saves the MIME result into
 * drafts flagged seen and draft. It then chains the default step as a final action.
 */
package unnamed;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class DraftEditSendCommand extends SendMessageFlow {
    DraftEditSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        addStep(createAttachmentsCheckStep()).chainStep(createBuildMessageStep()).chainStep(createMimeSaveStep(MailBoxFolder.FOLDER_ID_DRAFTS, Flags.Flag.SEEN, Flags.Flag.DRAFT)).chainAction(createDefaultStep());
    }
}
