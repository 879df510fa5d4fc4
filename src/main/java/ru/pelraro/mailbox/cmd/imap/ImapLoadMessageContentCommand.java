/*
 * Builds the full readable content of one message from its IMAP copy. The message id is parsed
 * into a folder and a UID, and the folder is opened read-only. The body is split into HTML, plain
 * and formatted HTML through a part tree. Subject, sender, date and flags are copied from the
 * message already held in the params, while CC, reply-to and reply-all lists are read from the
 * server headers. Attachments and inline images are gathered from the same tree, each with a part
 * id built from the message id and the part's index path.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.LogConfig;

import unnamed.MessageUid;
import unnamed.PartTree;
import unnamed.ContentType;

@LogConfig(logTag = "ImapLoadMessageContentCommand")
public class ImapLoadMessageContentCommand extends ImapCommand {

    public static class MessageParams {

        private final MailMessage message;

        public MessageParams(MailMessage message) {
            this.message = message;
        }

        public MailMessage getMessage() {
            return message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessageParams that = (MessageParams) o;

            // Null-safe: two params that both have a null message are equal.
            return !(message != null ? !message.equals(that.message) : that.message != null);
        }

        @Override
        public int hashCode() {
            return message != null ? message.hashCode() : 0;
        }
    }

    /**
     * The whole value must be wrapped in angle brackets, and group 1 is what lies between them.
     * Example: "<img1@host>" gives "img1@host", while a value without brackets is left unchanged.
     */
    private static final Pattern CONTENT_ID_PATTERN = Pattern.compile("<(.*)>");

    private final HtmlFormatter.FormatterParams formatterParams;

    public ImapLoadMessageContentCommand(Context context, IMAPStore store, MessageParams params) {
        super(params, store);
        formatterParams = new HtmlFormatter.FormatterParams(context);
    }

    @Override
    protected Object executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadContent(store);
    }

    protected MailMessageContent loadContent(IMAPStore store) throws MessagingException, IOException {
        ImapValuesConverter converter = getValuesConverter();
        MessageUid messageUid = converter.parseMessageId(((MessageParams) getParams()).getMessage().getId());

        IMAPFolder folder = (IMAPFolder) store.getFolder(messageUid.getFolderName());
        try {
            folder.open(Folder.READ_ONLY);

            // Header fields come from this cached message rather than the server copy. getDate()
            // must not be null.
            MailMessage messageInfo = ((MessageParams) getParams()).getMessage();
            IMAPMessage message = (IMAPMessage) folder.getMessageByUID(messageUid.getUid());
            // No message in the folder has this UID.
            if (message == null) {
                throw new MessagingException("Message not found on server");
            }
            MailMessageContent messageContent = new MailMessageContent();

            PartTree tree = new PartTree(message);
            PartTree.BodyContent bodyContent = tree.getBodyContent();

            messageContent.setBodyHTML(bodyContent.getBodyHtml());
            messageContent.setBodyPlain(bodyContent.getPlainText());
            messageContent.setFormattedBody(new HtmlFormatter(formatterParams)
                    .format(messageContent.getBodyHTML()).getFormattedHtml());

            messageContent.setMailMessageId(messageInfo.getMailMessageId());
            messageContent.setAccount(messageInfo.getAccountName());
            // The account must be set before collectAttachments, because buildAttach copies it
            // into each attachment.
            messageContent.setFullDate(messageInfo.getDate().getTime());
            messageContent.setIsRead(!messageInfo.isUnread());
            messageContent.setIsFlagged(messageInfo.isFlagged());
            messageContent.setIsReplied(messageInfo.isReplied());
            messageContent.setIsForwarded(messageInfo.isForwarded());

            messageContent.setSubject(messageInfo.getSubject());
            messageContent.setFrom(messageInfo.getFrom());
            messageContent.setFromFull(messageInfo.getFrom());
            messageContent.setTo(messageInfo.getTo());
            messageContent.setCc(converter.joinAddresses(message.getRecipients(Message.RecipientType.CC)));

            messageContent.setReplyTo(converter.joinAddresses(message.getReplyTo()));
            // Reply-all lists hold the senders plus the recipients of that type, minus the account
            // itself.
            messageContent.setReplyAllTo(converter.joinAddresses(getRecipientsExcludingAccount(message, Message.RecipientType.TO)));
            messageContent.setReplyAllCC(converter.joinAddresses(getRecipientsExcludingAccount(message, Message.RecipientType.CC)));
            messageContent.setAttachmentsCloud(new ArrayList<>());
            messageContent.setAttachLinks(new ArrayList<>());
            messageContent.setAttachments(collectAttachments(tree, messageContent));

            return messageContent;
        } finally {
            closeFolder(folder);
        }
    }

    /**
     * Get the senders and the recipients of the given type, skipping the account's own address
     */
    private Address[] getRecipientsExcludingAccount(IMAPMessage message, Message.RecipientType type) throws MessagingException {

        // Sender addresses are always kept, even when one of them is the account. Recipients are
        // dropped only on an exact, case-sensitive match with the account name. Example: from a@x,
        // to me@x and b@x, account me@x gives a@x and b@x. Each recipient must be an
        // InternetAddress, or the cast fails.
        List<Address> addressList = new ArrayList<>();
        Address[] from = message.getFrom();
        if (null != from) {
            Collections.addAll(addressList, from);
        }

        Address[] recipients = message.getRecipients(type);
        if (null != recipients) {
            for (Address address : recipients) {
                Address addressItem = address;
                if (!((InternetAddress) addressItem).getAddress().equals(((MessageParams) getParams()).message.getAccountName())) {
                    addressList.add(addressItem);
                }
            }
        }

        return addressList.toArray(new Address[addressList.size()]);
    }

    private List<Attach> collectAttachments(PartTree tree, MailMessageContent messageContent) throws MessagingException {

        List<Attach> attachments = new ArrayList<>();
        List<PartTree.PartNode> parts = tree.getParts();
        for (PartTree.PartNode partNode : parts) {
            // A non-inline part with a file name is always a plain attachment, even if it also has
            // a content id.
            if (!partNode.isInline() && partNode.hasFileName()) {
                Attach attach = buildAttach(partNode, messageContent);
                attach.setDisposition(Attach.Disposition.ATTACHMENT);
                attachments.add(attach);
            } else if ((partNode.isInline() || partNode.matchesType(ContentType.IMAGE) && partNode.hasAncestorOfType(ContentType.MULTIPART_RELATED)) && partNode.hasContentId()) {
                Attach attach = buildAttach(partNode, messageContent);
                attach.setDisposition(Attach.Disposition.INLINE);
                attach.setCid(extractContentId(partNode));
                attachments.add(attach);
            }
        }
        return attachments;
    }

    private String extractContentId(PartTree.PartNode partNode) throws MessagingException {
        String contentId = partNode.getContentId();
        // Null or empty content ids are returned as they are, without matching.
        if (!TextUtils.isEmpty(contentId)) {
            Matcher matcher = CONTENT_ID_PATTERN.matcher(contentId);
            if (matcher.matches()) {
                contentId = matcher.group(1);
            }
        }
        return contentId;
    }

    private Attach buildAttach(PartTree.PartNode partNode, MailMessageContent messageContent) throws MessagingException {
        Attach attach = new Attach();
        attach.setMessageContent(messageContent);
        attach.setAttachName(partNode.getFileName());
        attach.setAccountName(messageContent.getAccount());
        attach.setAttachBodyLength(partNode.getSize());
        attach.setAttachContentType(partNode.getContentType());

        // A part without a file name is named after its raw content id, brackets included.
        if (attach.getFullName() == null) {
            attach.setAttachName(partNode.getContentId());
        }
        // The attachment loader later parses this id back into an index path and walks the body
        // parts along it.
        attach.setPartId(getValuesConverter().buildPartId(((MessageParams) getParams()).getMessage().getId(), partNode.getIndexPath()));
        return attach;
    }
}
