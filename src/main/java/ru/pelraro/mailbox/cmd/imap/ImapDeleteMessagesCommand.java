/*
 * Deletes the messages with the given UIDs from one folder. The folder is opened read-write, and
 * the messages found for the UIDs are flagged DELETED. Closing the folder with expunge in the
 * finally block then removes them. The result value is an empty AppsFlyerParams.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import unnamed.AppsFlyerParams;

public class ImapDeleteMessagesCommand extends ImapCommand {

    @Override
    protected Object executeWithStore(IMAPStore store) throws MessagingException, IOException,
            CancelledException {
        return deleteMessages(store);
    }

    public ImapDeleteMessagesCommand(DeleteParams params, IMAPStore store) {
        super(params, store);
    }

    protected AppsFlyerParams deleteMessages(IMAPStore store) throws MessagingException, IOException {
        IMAPFolder folder = (IMAPFolder) store.getFolder(((DeleteParams) getParams()).folderName);
        try {
            folder.open(Folder.READ_WRITE);
            // UIDs with no matching message come back as null entries in the array; they are
            // dropped, since setFlags cannot take them.
            List<Message> messages = new ArrayList<Message>();
            for (Message message : folder.getMessagesByUID(((DeleteParams) getParams()).uids)) {
                if (message != null) {
                    messages.add(message);
                }
            }
            // If no UID matched, the array is empty and no message is marked.
            folder.setFlags(messages.toArray(new Message[messages.size()]), new Flags(Flags.Flag.DELETED), true);
        } finally {
            // Closing with expunge is the step that removes the flagged messages from the folder.
            closeFolderAndExpunge(folder);
        }
        return new AppsFlyerParams();
    }

    public static class DeleteParams {

        private final String folderName;
        private final long[] uids;

        public DeleteParams(String folderName, long[] uids) {
            this.folderName = folderName;
            // The UID array is copied, so later changes to the caller's array do not alter these
            // params or their hash. A null array throws here.
            this.uids = Arrays.copyOf(uids, uids.length);
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {

                DeleteParams params = (DeleteParams)o;
                if (folderName.equals(params.folderName)) {
                    // Arrays are compared by content, and hashCode uses Arrays.hashCode to match,
                    // so two params with the same folder and UIDs are equal.
                    result = Arrays.equals(uids, params.uids);
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = folderName.hashCode();
            result = 31 * result + Arrays.hashCode(uids);
            return result;
        }
    }
}
