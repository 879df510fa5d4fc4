/*
 * Checks whether the newest message in a folder has the same subject and sent date as a given
 * message. An empty folder gives false without being opened. Otherwise the folder is opened
 * read-only and closed again in the finally block.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.google.api.client.util.Objects;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class ImapCheckMessageInFolder extends ImapCommand {

    @Override
    protected Object executeWithStore(IMAPStore store) throws MessagingException, IOException,
            CancelledException {
        return checkMessageExists(store);
    }

    public ImapCheckMessageInFolder(IMAPStore store, CheckParams params) {
        super(params, store);
    }

    protected Boolean checkMessageExists(IMAPStore store) throws MessagingException, IOException {
        Folder folder = store.getFolder(((CheckParams) getParams()).mFolderName);
        if(folder.getMessageCount() > 0) {
            try {
                folder.open(Folder.READ_ONLY);
                // Message numbers start at 1, so the message count is the number of the last
                // message, and only that one message is compared.
                return isSameMessage(folder.getMessage(folder.getMessageCount()));
            } finally {
                closeFolder(folder);
            }
        }
        return false;
    }

    private boolean isSameMessage(Message message) throws MessagingException {
        // Objects.equal treats two nulls as equal, so two messages that both lack a subject or
        // sent date still match on that field.
        return Objects.equal(((CheckParams) getParams()).mMessage.getSubject(), message.getSubject()) &&
                Objects.equal(((CheckParams) getParams()).mMessage.getSentDate(), message.getSentDate());
    }


    public static class CheckParams {

        private final MimeMessage mMessage;
        private final String mFolderName;

        public CheckParams(MimeMessage message, String folderName) {
            mMessage = message;
            mFolderName = folderName;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {

                CheckParams params = (CheckParams)o;
                if (mMessage.equals(params.mMessage)) {
                    result = mFolderName.equals(params.mFolderName);
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return mMessage.hashCode() * 31 + mFolderName.hashCode();
        }
    }
}
