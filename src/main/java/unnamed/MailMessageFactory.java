/*
 * Maps the fields of a new-mail push one to one onto a fresh MailMessage header; the header is not
 * stored here.
 */
package unnamed;

import android.content.Context;

import java.util.Date;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.push.NewMailPush;

/**
 * Builds the header of a new, unread message from the push that announced it.
 */
public class MailMessageFactory {

    private final Context mContext;

    public MailMessageFactory(Context context) {
        mContext = context;
    }

    public MailMessage create(NewMailPush push) {
        MailMessage message = new MailMessage();
        message.setId(push.getMessageId());
        message.setAccountName(push.getProfileId());
        message.setFolderId(push.getFolderId());
        message.setFrom(push.getSender());
        message.setSubject(push.getSubject());
        message.setMailThreadId(push.getThreadId());
        // The push timestamp is taken as milliseconds since the epoch, which is what the Date
        // constructor expects.
        message.setDate(new Date(push.getTimestamp()));
        message.setHasAttaches(push.hasAttachments());
        // Always unread, whatever the push says.
        message.setUnread(true);
        return message;
    }
}
