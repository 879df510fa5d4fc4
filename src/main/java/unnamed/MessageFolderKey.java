/*
 * Key for a message within a folder. Ordering uses the IMAP date-and-UID comparator and breaks
 * ties by the folder's full name. Equality and hash use the folder, the received date and the
 * message number.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.sun.mail.imap.MessageDateAndUidComparator;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;

public class MessageFolderKey implements Comparable {

    private static final MessageDateAndUidComparator COMPARATOR = new MessageDateAndUidComparator();
    private final MailBoxFolder folder;
    private final Message message;

    @Override
    public int compareTo(@NonNull Object o) {
        return compareToMessage((MessageFolderKey) o);
    }

    public MessageFolderKey(MailBoxFolder folder, Message message) {
        this.folder = folder;
        this.message = message;
    }

    public int compareToMessage(@NonNull MessageFolderKey o) {
        // Ties on date and UID fall back to folder names. For example, otherwise equal messages in
        // INBOX and Sent put INBOX first, since 'I' sorts before 'S'.
        int i = COMPARATOR.compare(message, o.message);
        if (i == 0) {
            i = this.folder.getFullName().compareTo(o.folder.getFullName());
        }
        return i;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageFolderKey that = (MessageFolderKey) o;
        return getMessageNumber() == that.getMessageNumber()
                && getFolder().equals(that.getFolder())
                && getReceivedDate().equals(that.getReceivedDate());
    }

    @Override
    public int hashCode() {
        int result = getFolder().hashCode();
        result = 31 * result + getReceivedDate().hashCode();
        result = 31 * result + getMessageNumber();
        return result;
    }

    public MailBoxFolder getFolder() {
        return folder;
    }

    /**
     * Wraps MessagingException in a RuntimeException so equals and hashCode can use the date. A
     * null date makes both throw NullPointerException.
     */
    public Date getReceivedDate() {
        try {
            return message.getReceivedDate();
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }

    public int getMessageNumber() {
        return message.getMessageNumber();
    }
}
