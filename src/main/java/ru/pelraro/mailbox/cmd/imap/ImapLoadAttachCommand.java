/*
 * Downloads one attachment of a message stored on an IMAP server into a local file and reports
 * progress while doing so. When the receiver already holds the file, the command returns it at
 * once and sends one size event, without going to the server. Otherwise the message id is parsed
 * into a folder and a UID. The folder is opened read-only, the part id is turned into a path of
 * body-part indices, and the stream found at the end of that path goes to the file receiver.
 * Cancellation and every observer call are passed on to that receiver.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.AttachmentLoader;
import unnamed.FileReceiver;
import unnamed.ProgressObserver;
import unnamed.ProgressObservable;
import unnamed.MessageUid;

public class ImapLoadAttachCommand extends ImapCommand implements ProgressObservable {
    /**
     * Holds the local file, runs the download and keeps the progress observers. cancel(),
     * loadAttachment() and each observer method of this command delegate to it.
     */
    private final FileReceiver fileReceiver;

    /**
     * Identifies an attachment by sender, message id and attach entry. The file name and the
     * entry's hash are read once, when the object is built.
     */
    public static class AttachParams implements AttachmentLoader.AttachInfo {
        private final String from;
        private final String msgId;
        private final int hash;
        private final String fileName;
        private final MailAttacheEntry attach;

        public AttachParams(String from, String msgId, MailAttacheEntry attach) {
            this.from = from;
            this.msgId = msgId;
            // Snapshot of the entry's hash taken at construction. equals() compares this snapshot
            // as well as the entry's current equals() result.
            this.hash = attach.hashCode();
            this.fileName = attach.getFullName();
            this.attach = attach;
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public String getMsgId() {
            return msgId;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public AttachInformation getAttach() {
            return attach;
        }

        public String getPartId() {
            return attach.getPartId();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AttachParams that = (AttachParams) o;

            // from, msgId and fileName must be non-null, or this throws a NullPointerException.
            return hash == that.hash &&
                    from.equals(that.from) &&
                    msgId.equals(that.msgId) &&
                    fileName.equals(that.fileName) &&
                    attach.equals(that.attach);

        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual 31 multiplier. The entry's hash goes in twice,
            // once as the stored snapshot and once freshly computed.
            int result = from.hashCode();
            result = 31 * result + msgId.hashCode();
            result = 31 * result + hash;
            result = 31 * result + fileName.hashCode();
            result = 31 * result + attach.hashCode();
            return result;
        }
    }

    public ImapLoadAttachCommand(Context context, MailboxContext mailboxContext, AttachParams params, IMAPStore store) {
        super(params, store);
        // The receiver gets the same params, so it can find a file that was already received for
        // this attachment.
        fileReceiver = new FileReceiver(context, mailboxContext, params);
    }

    @Override
    protected Object executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadAttachment(store);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Cancellation is also passed to the receiver, because the download in loadAttachment runs
        // through it rather than through the base command.
        fileReceiver.cancel();
    }

    protected AttachmentLoader.FileResult loadAttachment(IMAPStore store) throws MessagingException, IOException {
        if (fileReceiver.hasFile()) {
            File file = fileReceiver.getFile();
            // A single SizeResult carrying the full file length, so observers see the total even
            // though nothing is transferred.
            fileReceiver.dispatchProgress(new AttachmentLoader.SizeResult(file.length()));
            return new AttachmentLoader.FileResult(file);
        }

        // The message id carries both the server folder name and the message UID.
        MessageUid messageUid = getValuesConverter().parseMessageId(((AttachParams) getParams()).getMsgId());

        IMAPFolder folder = (IMAPFolder) store.getFolder(messageUid.getFolderName());
        try {
            folder.open(Folder.READ_ONLY);

            IMAPMessage message = (IMAPMessage) folder.getMessageByUID(messageUid.getUid());
            // getMessageByUID gives null when no message in the folder has this UID, and that case
            // is turned into a MessagingException.
            if (message == null) {
                throw new MessagingException("Message not found on server");
            }
            InputStream inputStream = getAttachmentStream(message);
            fileReceiver.download(inputStream);
            // Both checks are needed: a download can end without completing, for example when
            // cancelled, and the file must also exist afterwards.
            if (!fileReceiver.isDownloaded() || !fileReceiver.hasFile()) {
                throw new IOException("Could not receive attachment " + ((AttachParams) getParams()).getPartId());
            }

            return new AttachmentLoader.FileResult(fileReceiver.getFile());
        } finally {
            // Runs on success and on every exception, so the folder opened above is closed on each
            // path.
            closeFolder(folder);
        }
    }

    private InputStream getAttachmentStream(IMAPMessage message) throws MessagingException, IOException {
        List<Integer> indexPath = getValuesConverter().parsePartId(((AttachParams) getParams()).getPartId()).getIndexPath();
        // The first entry of the parsed path is dropped, so the remaining entries index body parts
        // starting from the message's own top level. The list is changed in place.
        indexPath.remove(0);
        return getPartStream(message, indexPath);
    }

    private InputStream getPartStream(Part part, List<Integer> indexPath) throws MessagingException, IOException {
        // Takes one index from the path for each multipart level. Example: path [1, 0] takes body
        // part 1 of the message, then body part 0 of that part, then returns its stream once the
        // path is empty.
        if (part.isMimeType("multipart/*") && indexPath.size() > 0) {
            Multipart multipart = (Multipart) part.getContent();

            int index = indexPath.get(0);
            indexPath.remove(0);

            return getPartStream(multipart.getBodyPart(index), indexPath);
        } else if (indexPath.size() == 0) {
            // An empty path returns this part's own decoded stream, even when the part is itself a
            // multipart.
            return part.getInputStream();
        } else {
            // Indices are left over but the part is not a multipart, so the part id does not fit
            // this message's structure.
            throw new IOException("Bad message structure");
        }
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        fileReceiver.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        fileReceiver.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentLoader.SizeResult>> getObservers() {
        return fileReceiver.getObservers();
    }

    @Override
    public void notifyObservers(Object result) {
        // Any argument that is not a SizeResult fails here with a ClassCastException.
        dispatchProgress((AttachmentLoader.SizeResult) result);
    }

    public void dispatchProgress(AttachmentLoader.SizeResult result) {
        fileReceiver.dispatchProgress(result);
    }
}
