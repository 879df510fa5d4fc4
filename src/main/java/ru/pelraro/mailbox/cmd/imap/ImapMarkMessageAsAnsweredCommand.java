/*
 * Sets the ANSWERED flag on one message, found by the folder name and UID in its MessageUid, in a
 * folder opened read-write. A UID absent from the folder is skipped without error, and the folder
 * is closed in every case.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import unnamed.EmptyResult;
import unnamed.MessageUid;

public class ImapMarkMessageAsAnsweredCommand extends ImapCommand<MessageUid, EmptyResult> {

    @Override
    protected EmptyResult executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return markAsAnswered(store);
    }

    public ImapMarkMessageAsAnsweredCommand(MessageUid id, IMAPStore store) {
        super(id, store);
    }

    protected EmptyResult markAsAnswered(IMAPStore store) throws MessagingException, IOException, CancelledException {
        final IMAPFolder folder = (IMAPFolder) store.getFolder(getParams().getFolderName());
        try {
            folder.open(Folder.READ_WRITE);
            Message message = folder.getMessageByUID(getParams().getUid());
            if (message != null) {
                // The true argument adds the flag and leaves the message's other flags as they
                // are.
                message.setFlags(new Flags(Flags.Flag.ANSWERED), true);
            }
        } finally {
            closeFolder(folder);
        }

        return new EmptyResult();
    }
}
