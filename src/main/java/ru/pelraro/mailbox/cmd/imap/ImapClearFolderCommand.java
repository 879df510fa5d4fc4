/*
 * Deletes every message in the folder named by the string params. All message numbers from 1 to
 * the count get the DELETED flag and are expunged. The finally block closes the folder with
 * expunge even when a step fails.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

import unnamed.AppsFlyerParams;

public class ImapClearFolderCommand extends ImapCommand {

    @Override
    protected Object executeWithStore(IMAPStore store) throws MessagingException, IOException,
            CancelledException {
        return clearFolder(store);
    }

    public ImapClearFolderCommand(String folderFullName, IMAPStore store) {
        super(folderFullName, store);
    }

    protected AppsFlyerParams clearFolder(IMAPStore store) throws MessagingException, IOException {
        IMAPFolder folder = (IMAPFolder) store.getFolder((String) getParams());
        try {
            folder.open(Folder.READ_WRITE);
            // An empty folder skips flagging, as there is no range from 1 to the count to mark.
            if (folder.getMessageCount() > 0) {
                folder.setFlags(1, folder.getMessageCount(), new Flags(Flags.Flag.DELETED), true);
                folder.expunge();
            }
        } finally {
            closeFolderAndExpunge(folder);
        }
        return new AppsFlyerParams();
    }
}
