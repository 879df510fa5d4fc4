/*
 * Runs the same chain as the draft edit flow: attachment check, message build, and a MIME save to
 * drafts with the seen and draft flags. It stops after that save, with no default action chained
 * after it.
 */
package unnamed;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class DraftNewEditSendCommand extends SendMessageFlow {
    DraftNewEditSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        addStep(createAttachmentsCheckStep()).chainStep(createBuildMessageStep()).chainStep(createMimeSaveStep(MailBoxFolder.FOLDER_ID_DRAFTS, Flags.Flag.SEEN, Flags.Flag.DRAFT));
    }
}
