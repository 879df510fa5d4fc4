/*
 * Fixes the target of MoveToFolderCommand to FOLDER_ID_TRASH. The moving and the UID rewriting
 * come from the parent.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves the messages to the trash when only their ids are known here: the folder's name on the
 * server is read from the database first.
 */
class MoveToUnknownFolderCommand extends MoveToFolderCommand {

    MoveToUnknownFolderCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        super(context, mailboxContext, MailBoxFolder.FOLDER_ID_TRASH, ids);
    }
}
