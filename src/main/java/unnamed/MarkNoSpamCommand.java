/*
 * Move-to-folder command with the target fixed to the inbox. Marking as not spam reuses the
 * parent's per-folder move and UID rewrite.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Marks messages as not spam on an IMAP server by moving them back into the inbox.
 */
class MarkNoSpamCommand extends MoveToFolderCommand {

    public MarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        super(context, mailboxContext, MailBoxFolder.FOLDER_ID_INBOX, ids);
    }
}
