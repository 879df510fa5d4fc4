/*
 * Appends a message to a folder only when it is not already there. After login it queues
 * ImapCheckMessageInFolder ahead of the append, and a true check result clears the queue and ends
 * the group with OK. A failed check ends the group with that status. A folder id with no database
 * row counts as success instead of an error.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;
import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.imap.ImapCheckMessageInFolder;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

class MessageCheckAppendGroup extends ImapAppendMessageGroup {

    public MessageCheckAppendGroup(Context context, MailboxContext mailboxContext, long folderId, MimeMessage message,
                                   Flags.Flag[] flags) {
        super(context, mailboxContext, folderId, message, flags);
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        final ImapCheckMessageInFolder.CheckParams params =
                new ImapCheckMessageInFolder.CheckParams(getMessage(), getFolderName());
        // Queued before super.onStoreConnected adds the append, so the check runs first and can
        // remove the append from the queue.
        addCommand(new ImapCheckMessageInFolder(store, params));
        super.onStoreConnected(store);
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof ImapCheckMessageInFolder) {
            CommandStatus<?> status = (CommandStatus<?>) result;
            if (status instanceof CommandStatus.OK) {
                if (((Boolean) status.getData())) {
                    removeAllCommands();
                    setResult(new CommandStatus.OK<>());
                }
            } else {
                finishWithStatus(status);
            }
        }
        return result;
    }

    @Override
    protected void onFolderNotExist(long folderId) {
        removeAllCommands();
        setResult(new CommandStatus.OK<>());
    }
}
