/*
 * Base for IMAP commands that read message lists: it batch-fetches chosen attributes for an array
 * of messages and turns each one into the app's MailMessage. The three small fetch helpers load
 * only UIDs, only internal dates, or both. fetchMessages loads the full set the conversion needs,
 * including the X-Priority and Date headers, and then hands the array to convertMessages. Each
 * converted message gets its date from the sent date or the received date, and an id built from
 * folder name, received time and UID. Its attachment and priority flags are worked out from the
 * MIME structure and headers.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.UIDFolder;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;

import unnamed.ContentType;

abstract class BaseMessagesFetchCommand<P, V> extends ImapCommand<P, V> {

    /**
     * Matches a header value that starts with a digit and captures only that first digit, so "3
     * (Normal)" yields 3 and "10" yields 1. A value with leading spaces does not match.
     */
    private static final Pattern PRIORITY_PATTERN = Pattern.compile("(\\d).*");

    public BaseMessagesFetchCommand(P params, IMAPStore session) {
        super(params, session);
    }

    protected void fetchUidAndDate(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        folder.fetch(messages, profile);
    }

    protected void fetchInternalDate(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile profile = new FetchProfile();
        profile.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        folder.fetch(messages, profile);
    }

    protected void fetchUid(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(messages, profile);
    }

    protected List<MailMessage> fetchMessages(Folder folder, MailBoxFolder mailBoxFolder,
                                              Message[] messages) throws MessagingException {
        FetchProfile fp = new FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        fp.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        fp.add(IMAPFolder.FetchProfileItem.FLAGS);
        fp.add(IMAPFolder.FetchProfileItem.ENVELOPE);
        fp.add(FetchProfile.Item.CONTENT_INFO);
        fp.add("X-Priority");
        fp.add("Date");
        // One fetch call loads the listed items for the whole array, and the conversion below
        // reads those values from each message.
        folder.fetch(messages, fp);
        return convertMessages(messages, mailBoxFolder);
    }

    private List<MailMessage> convertMessages(Message[] messages,
                                              MailBoxFolder folder) throws MessagingException {
        List<MailMessage> result = new ArrayList<>(messages.length);
        for (Message message : messages) {
            result.add(convertMessage((IMAPMessage) message, folder));
        }
        return result;
    }

    private MailMessage convertMessage(IMAPMessage message, MailBoxFolder folder)
            throws MessagingException {
        ImapValuesConverter converter = getValuesConverter();
        MailMessage mailMessage = new MailMessage();
        Date sentDate = message.getSentDate();
        // Id and UID come from the message's own server folder, while account name and folder id
        // come from the passed MailBoxFolder.
        IMAPFolder currentFolder = (IMAPFolder) message.getFolder();
        // Without a Date header the sent date is null, so the server's received date stands in.
        if (sentDate != null) {
            mailMessage.setDate(sentDate);
        } else {
            mailMessage.setDate(message.getReceivedDate());
        }
        mailMessage.setId(converter.buildMessageId(currentFolder.getFullName(),
                message.getReceivedDate().getTime(), currentFolder.getUID(message)));
        mailMessage.setAccountName(folder.getAccountName());
        mailMessage.setFolderId(folder.getId());
        // A missing subject becomes an empty string, and a present one is trimmed.
        mailMessage.setSubject(message.getSubject() == null ? "" : message.getSubject().trim());
        mailMessage.setFrom(converter.joinAddresses(message.getFrom()));
        mailMessage.setTo(converter.joinAddresses(
                message.getRecipients(Message.RecipientType.TO)));
        // Unread is the absence of the SEEN flag.
        mailMessage.setUnread(!message.isSet(Flags.Flag.SEEN));
        mailMessage.setFlagged(message.isSet(Flags.Flag.FLAGGED));
        mailMessage.setReplied(message.isSet(Flags.Flag.ANSWERED));
        mailMessage.setPriority(parsePriority(message));
        mailMessage.setHasAttaches(hasAttachments(message));
        return mailMessage;
    }

    @Nullable
    private MailPriority parsePriority(IMAPMessage m) throws MessagingException {
        String[] priorityHeader = m.getHeader("X-Priority");
        // Only the first X-Priority value is used, and a missing or non-matching header gives
        // NORMAL.
        if (priorityHeader != null && priorityHeader.length > 0) {
            Matcher matcher = PRIORITY_PATTERN.matcher(priorityHeader[0]);
            if (matcher.matches()) {
                return new MailPriority.MailsListPriorityParser().parsePriority(Integer.parseInt(matcher.group(1)));
            }
        }
        return MailPriority.NORMAL;
    }

    public boolean hasAttachments(Message message) throws MessagingException {
        boolean hasAttachments = false;
        try {
            // Only multipart messages can count as having attachments. A MessagingException while
            // reading the structure counts as none, while an IOException is rethrown as a
            // MessagingException.
            if (message.isMimeType(ContentType.MULTIPART.toString())) {
                hasAttachments = multipartHasAttachments((Multipart) message.getContent());
            }
        } catch (MessagingException exception) {
            hasAttachments = false;
        } catch (IOException exception) {
            throw new MessagingException("Cannot get content of message", exception);
        }

        return hasAttachments;
    }

    private boolean multipartHasAttachments(Multipart multipart) throws MessagingException,
            IOException {
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            if (partHasAttachments(part)) {
                return true;
            }
        }
        return false;
    }

    private boolean partHasAttachments(BodyPart part)
            throws IOException, MessagingException {
        // Nested multiparts are searched recursively. A leaf part counts only when its disposition
        // is attachment, in any letter case, and it has a non-empty file name, so inline parts and
        // unnamed attachments are ignored.
        if (part.isMimeType(ContentType.MULTIPART.toString())) {
            return multipartHasAttachments((Multipart) part.getContent());
        }
        return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) &&
                !TextUtils.isEmpty(part.getFileName());
    }
}
