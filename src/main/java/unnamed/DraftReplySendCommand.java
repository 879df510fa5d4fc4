/*
 * Chains the step from createSendStep first, then saves the MIME message into drafts with the seen
 * and draft flags. There is no attachment check or message build step in this chain.
 */
package unnamed;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class DraftReplySendCommand extends SendMessageFlow {
    DraftReplySendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        addStep(createSendStep()).chainStep(createMimeSaveStep(MailBoxFolder.FOLDER_ID_DRAFTS, Flags.Flag.SEEN, Flags.Flag.DRAFT));
    }
}
