/*
 * Move-to-folder command with the target fixed to the spam folder. The per-source-folder move and
 * the UID rewrite come from the parent.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Marks messages as spam on an IMAP server by moving them into the account's spam folder.
 */
class MarkSpamCommand extends MoveToFolderCommand {

    public MarkSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        super(context, mailboxContext, MailBoxFolder.FOLDER_ID_SPAM, ids);
    }
}
