/*
 * Collects a sender, subject, date, recipients, plain and HTML texts and attachments through
 * chained setters, then assembles a JavaMail MimeMessage in build. The body is a default (mixed)
 * MimeMultipart whose first part is the text and whose later parts are the regular attachments.
 * When attachments with a content id exist, the text part is wrapped with them in a related
 * multipart. When both plain and HTML texts are set, the text part is an alternative multipart.
 * Content ids pass through resolve both when HTML cid: sources are rewritten and when Content-ID
 * headers are set, so the references and the parts get the same form.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailAttacheEntry;

import unnamed.ContentType;
import unnamed.MailAttachmentDataSource;
import unnamed.AddressListParser;
import unnamed.CommonUtils;
import unnamed.ParsedAddress;
import unnamed.StringResolver;

public class MimeMessageBuilder implements StringResolver {
    private String from;
    private String subject;
    private Date sentDate;
    /**
     * One string per recipient type; a second addRecipient call with the same type replaces the
     * earlier string rather than appending to it.
     */
    private final Map<RecipientType, String> recipients = new HashMap<>();
    /**
     * Holds at most two entries, one per TextType; the iteration order of this HashMap decides the
     * order of the alternative parts in buildTextPart.
     */
    private final Map<TextType, String> texts = new HashMap<>();
    private final List<MailAttacheEntry> attachments = new ArrayList<>();
    /**
     * Attachments with a non-null cid are kept here and go into the related multipart next to the
     * text instead of into the outer mixed multipart.
     */
    private final List<MailAttacheEntry> inlineAttachments = new ArrayList<>();

    public MimeMessageBuilder setFrom(String from) {
        this.from = from;
        return this;
    }

    public MimeMessageBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Null or empty HTML is ignored. The cid: sources are rewritten now through resolve, so the
     * HTML must carry the same Base64 ids that the inline attachments carry, or the references
     * won't match the Content-ID headers.
     */
    public MimeMessageBuilder setHtml(String text) {
        if (!TextUtils.isEmpty(text)) {
            String htmlWithResolvedCids = HtmlFormatter.replaceSrc(text, "cid:", this);
            texts.put(TextType.HTML, htmlWithResolvedCids);
        }
        return this;
    }

    /**
     * Null or empty text is ignored, so a builder given only empty texts fails the check in build.
     */
    public MimeMessageBuilder setPlain(String text) {
        if (!TextUtils.isEmpty(text)) {
            texts.put(TextType.PLAIN, text);
        }
        return this;
    }

    /**
     * Stores an empty plain text even though setPlain would drop it, which leaves texts non-empty
     * so build passes its check with no real body text.
     */
    public MimeMessageBuilder setEmptyPlain(){
        texts.put(TextType.PLAIN, "");
        return this;
    }

    public MimeMessageBuilder addRecipient(RecipientType type, String recipients) {
        if (!TextUtils.isEmpty(recipients)) {
            this.recipients.put(type, recipients);
        }
        return this;
    }

    public MimeMessageBuilder setSentDate(Date value) {
        this.sentDate = value;
        return this;
    }

    /**
     * Routing uses only a null test: an attachment with an empty cid still goes to
     * inlineAttachments, but createAttachmentPart gives it no Content-ID. The list itself must not
     * be null.
     */
    public MimeMessageBuilder addAttachments(List<MailAttacheEntry> attachments) {
        for (MailAttacheEntry attachment : attachments) {
            if (attachment.getCid() != null) {
                inlineAttachments.add(attachment);
            } else {
                this.attachments.add(attachment);
            }
        }
        return this;
    }

    /**
     * Checks first that from is non-empty and that at least one text is set, throwing
     * IllegalStateException before any message is made. The builder's state is not cleared, so
     * calling build again yields a message with the same content.
     */
    public MimeMessage build(final Session session, final Context context) throws MessagingException {
        requireValue("from", from);
        requireNonEmptyMap("texts", texts);

        MimeMessage message = new MimeMessage(session);

        applyFrom(message);
        applySubject(message);
        applySentDate(message);
        applyRecipients(message);

        message.setContent(buildMultipart(context));

        return message;
    }

    private void applyFrom(MimeMessage message) throws MessagingException {
        message.setFrom(from);
    }

    private void applySubject(MimeMessage message) throws MessagingException {
        // A null subject makes JavaMail remove the Subject header, so building without setSubject
        // leaves it out.
        message.setSubject(subject);
    }

    private void applySentDate(MimeMessage message) throws MessagingException {
        // Without a set date, no Date header is written here.
        if (sentDate != null) {
            message.setSentDate(sentDate);
        }
    }

    private void applyRecipients(MimeMessage message) throws MessagingException {
        // Each type's single string is split into addresses by toInternetAddresses and added under
        // the wrapped JavaMail type.
        for (Map.Entry<RecipientType, String> entry : recipients.entrySet()) {
            message.addRecipients(entry.getKey().mWrappedType, toInternetAddresses(entry.getValue()));
        }
    }

    @NonNull
    private MimeMultipart buildMultipart(Context context) throws MessagingException {
        MimeMultipart mixed = new MimeMultipart();

        // The text, or the related wrapper with inline parts, is always the first part, so regular
        // attachments follow it.
        mixed.addBodyPart(buildBodyPart(context));

        for (MailAttacheEntry path : this.attachments) {
            mixed.addBodyPart(createAttachmentPart(context, path, "attachment"));
        }

        return mixed;
    }

    private MimeBodyPart buildBodyPart(Context context) throws MessagingException {
        MimeBodyPart bodyPart;

        // With no inline attachments the text part stands directly in the outer multipart, with no
        // related layer.
        if (inlineAttachments.isEmpty()) {
            bodyPart = buildTextPart();
        } else {
            // Text first, then each inline part, all inside the related multipart, which is itself
            // wrapped in one body part for the outer multipart.
            MimeMultipart mixed = new MimeMultipart(ContentType.MULTIPART_RELATED.getSubtype());
            mixed.addBodyPart(buildTextPart());
            for (MailAttacheEntry attachment : inlineAttachments) {
                mixed.addBodyPart(createAttachmentPart(context, attachment, "inline"));
            }
            bodyPart = new MimeBodyPart();
            bodyPart.setContent(mixed);
        }

        return bodyPart;
    }

    @NonNull
    private MimeBodyPart buildTextPart() throws MessagingException {
        MimeBodyPart textPart = new MimeBodyPart();
        // With one text its subtype picks the part type, for example a lone PLAIN entry gives a
        // text/plain part. A null charset lets JavaMail choose it from the text.
        if (texts.size() == 1) {
            Map.Entry<TextType, String> textEntry = texts.entrySet().iterator().next();
            textPart.setText(textEntry.getValue(), null, textEntry.getKey().mMimeSubType);
        } else {
            // With both texts, each becomes its own part inside an alternative multipart.
            MimeMultipart alternative = new MimeMultipart(ContentType.MULTIPART_ALTERNATIVE.getSubtype());
            for (Map.Entry<TextType, String> entry : texts.entrySet()) {
                MimeBodyPart contentPart = new MimeBodyPart();
                contentPart.setText(entry.getValue(), null, entry.getKey().mMimeSubType);
                alternative.addBodyPart(contentPart);
            }
            textPart.setContent(alternative);
        }
        return textPart;
    }

    @NonNull
    private MimeBodyPart createAttachmentPart(Context context, MailAttacheEntry attachment, String disposition) throws MessagingException {
        MimeBodyPart attachmentPart = new MimeBodyPart();
        // The content is read through MailAttachmentDataSource, which is given the attachment and
        // the context.
        DataHandler dh = new DataHandler(new MailAttachmentDataSource(attachment, context));
        attachmentPart.setDataHandler(dh);
        attachmentPart.setFileName(attachment.getDisplayName());
        attachmentPart.setDisposition(disposition);
        // The Content-ID comes from resolve, as the HTML sources did, so an id set in the HTML and
        // the matching attachment end up with the same value.
        if (!TextUtils.isEmpty(attachment.getCid())) {
            attachmentPart.setContentID(resolve(attachment.getCid()));
        }
        return attachmentPart;
    }

    @NonNull
    private InternetAddress[] toInternetAddresses(String recipients) throws AddressException {
        // The raw recipient string is split into name and email pairs before any JavaMail parsing.
        final ParsedAddress[] parsed = AddressListParser.parse(recipients);
        final List<InternetAddress> addressList = new ArrayList<>();
        for (ParsedAddress p : parsed) {
            final CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
            // A name or email that can't be encoded in US-ASCII is set to null before the pair is
            // formatted, and the InternetAddress constructor then parses the formatted string and
            // can throw AddressException.
            if (!asciiEncoder.canEncode(p.getName())) {
                p.setName(null);
            }
            if (!asciiEncoder.canEncode(p.getEmail())) {
                p.setEmail(null);
            }
            addressList.add(new InternetAddress(p.toString()));
        }
        return addressList.toArray(new InternetAddress[addressList.size()]);
    }

    /**
     * A null or empty value fails the same way.
     */
    private void requireValue(String name, String value) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalStateException("Value '" + name + "' must be set");
        }
    }

    private void requireNonEmptyMap(String name, Map<?, ?> map) {
        if (map.isEmpty()) {
            throw new IllegalStateException("Map of " + name + " must be not empty");
        }
    }

    // Re-encodes a Base64 content id, keeping an optional "cid:" prefix
    @Override
    public String resolve(String key) {
        boolean prependCid = false;
        if (key.startsWith("cid:")) {
            key = key.substring(4);
            prependCid = true;
        }
        // A key "cid:X" becomes "cid:" followed by the hex form of the bytes that X decodes to
        // from Base64, and a key without the prefix becomes only that hex. Input that isn't valid
        // Base64 makes the decode throw.
        key = CommonUtils.toHex(Base64.decode(key, Base64.DEFAULT));
        return prependCid ? "cid:" + key : key;
    }

    public enum RecipientType {
        TO(Message.RecipientType.TO),
        CC(Message.RecipientType.CC),
        BCC(Message.RecipientType.BCC);

        /**
         * The JavaMail type that applyRecipients passes to addRecipients.
         */
        private final Message.RecipientType mWrappedType;

        RecipientType(Message.RecipientType type) {
            mWrappedType = type;
        }
    }

    public enum TextType {
        PLAIN(ContentType.TEXT_PLAIN.getSubtype()),
        HTML(ContentType.TEXT_HTML.getSubtype());

        /**
         * Passed as the subtype argument of setText in buildTextPart.
         */
        private final String mMimeSubType;

        TextType(String subType) {
            mMimeSubType = subType;
        }
    }
}
