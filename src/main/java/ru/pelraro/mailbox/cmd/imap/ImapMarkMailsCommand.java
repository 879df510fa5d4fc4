/*
 * Pushes the local flag changes of one mail to the server. The message id is parsed into folder
 * and UID, the folder is opened read-write, and only the flags whose change bits are set are
 * written. The folder is closed on every path, including when the UID is no longer on the server,
 * which returns an empty result.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.EmptyResult;
import unnamed.MessageUid;

public class ImapMarkMailsCommand extends ImapCommand<MailMessage, EmptyResult> {

    @Override
    protected EmptyResult executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return markMailFlags(store);
    }

    public ImapMarkMailsCommand(MailMessage mailMessage, IMAPStore store) {
        super(mailMessage, store);
    }

    protected EmptyResult markMailFlags(IMAPStore store) throws MessagingException, IOException {
        // A malformed id throws ImapValuesConverter.ParseException, which is unchecked, before any
        // folder is opened.
        MessageUid uid = getValuesConverter().parseMessageId(getParams().getId());
        final ChangesBitmask bitmask = new ChangesBitmask.Builder(getParams().getLocalChangesBitmask()).build();

        final IMAPFolder folder = (IMAPFolder) store.getFolder(uid.getFolderName());
        try {
            folder.open(Folder.READ_WRITE);
            IMAPMessage message = (IMAPMessage) folder.getMessageByUID(uid.getUid());
            if (message == null) {
                return new EmptyResult();
            }
            if (bitmask.isFlagUnflagChanged()) {
                message.setFlag(Flags.Flag.FLAGGED, getParams().isFlagged());
            }
            if (bitmask.isReadUnreadChanged()) {
                // SEEN is the inverse of unread: an unread mail clears SEEN.
                message.setFlag(Flags.Flag.SEEN, !getParams().isUnread());
            }
        } finally {
            closeFolder(folder);
        }

        return new EmptyResult();
    }
}
