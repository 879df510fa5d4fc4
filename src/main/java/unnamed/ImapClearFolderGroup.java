/*
 * Clears one IMAP folder identified by its database id. LoadFolderDirect resolves the id to a
 * MailBoxFolder, the inherited login opens a store, and ImapClearFolderCommand then runs on the
 * folder's full name, its result becoming the group's result. A null, failed or empty lookup ends
 * the group with ERROR_FOLDER_NOT_EXIST for that id.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.imap.ImapClearFolderCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapClearFolderGroup extends ImapCommandGroup {

    /**
     * Set from the lookup result and read in onStoreConnected to get the full name to clear.
     */
    private MailBoxFolder folder;


    public ImapClearFolderGroup(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext);
        FilterKey<Long> key = new FilterKey<>(folderId, mailboxContext.getProfile().getLogin());
        addCommandAtFront(new LoadFolderDirect(context, key));
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFolderDirect) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> folderResponse = (AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result;
            // Each of the three lookup failures is reported the same way, as a folder that does
            // not exist.
            if (result == null || folderResponse.isFailed() || folderResponse.getObj() == null) {
                long folderId = ((LoadFolderDirect) cmd).getParams().getId();
                finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(folderId));
            } else {
                folder = (MailBoxFolder) folderResponse.getObj();
            }
        } else if (cmd instanceof ImapClearFolderCommand) {
            //noinspection unchecked
            setResult(result);
        }
        return result;
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);

        addCommand(new ImapClearFolderCommand(folder.getFullName(), store));
    }
}
