/*
 * Appends one MIME message to a named IMAP folder and reports upload progress while it is sent.
 * The message is wrapped in an ObservableMessage with two observers: the caller's progress
 * observer and a CancelledCommandObserver that throws once this command is cancelled.
 * appendMessage turns that throw into CancelledException, which ImapCommand maps to a cancelled
 * status. The result value is an empty AppsFlyerParams.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import unnamed.AppsFlyerParams;
import unnamed.AttachmentsUploader;
import unnamed.ObservableMessage;
import unnamed.ProgressObserver;

public class ImapAppendMessageToFolderCommand extends ImapCommand<ImapAppendMessageToFolderCommand.AppendParams, Object> {

    /**
     * Field initializers run before the constructor body, so this observer already exists when the
     * constructor registers it.
     */
    private final CancelledCommandObserver<ImapAppendMessageToFolderCommand> cancelObserver =
            new CancelledCommandObserver<>(this);
    private final ObservableMessage appendTask;

    @Override
    protected Object executeWithStore(IMAPStore store) throws MessagingException, IOException,
            CancelledException {
        return appendMessage(store);
    }

    public ImapAppendMessageToFolderCommand(AppendParams params, IMAPStore store,
                                            ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
        super(params, store);
        appendTask = new ObservableMessage(params.message);
        appendTask.addObserver(progressObserver);
        appendTask.addObserver(cancelObserver);
    }

    protected AppsFlyerParams appendMessage(IMAPStore store) throws MessagingException, IOException,
            CancelledException {
        try {
            // Flags are set on the wrapper before appending so they are sent along with the
            // message.
            appendTask.setFlags(getParams().flags, true);
            store.getFolder(getParams().folderName).appendMessages(new Message[]{appendTask});
        } catch (CancelledCommandObserver.CancelledCommandException exception) {
            // cancelled
            throw new CancelledException();
        } finally {
            // Only the cancel observer is removed, whether the append succeeded or failed; the
            // progress observer stays attached to the wrapper.
            appendTask.removeObserver(cancelObserver);
        }

        return new AppsFlyerParams();
    }

    public static class AppendParams {

        private final MimeMessage message;
        private final String folderName;
        private final Flags flags;

        public AppendParams(MimeMessage message, String folderName, Flags flags) {
            this.message = message;
            this.folderName = folderName;
            this.flags = flags;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AppendParams params = (AppendParams) o;

            // All three fields are dereferenced, so equals and hashCode need a non-null message,
            // folder name and flags.
            return message.equals(params.message) && folderName.equals(params.folderName)
                    && flags.equals(params.flags);
        }

        @Override
        public int hashCode() {
            int result = message.hashCode();
            result = 31 * result + folderName.hashCode();
            result = 31 * result + flags.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mMessage=" + message +
                    ", mFolderName='" + folderName + '\'' +
                    ", mFlags=" + flags +
                    '}';
        }
    }
}
