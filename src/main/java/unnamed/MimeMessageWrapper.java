/*
 * Wraps an existing MimeMessage and forwards each overridden call to it, from addresses and
 * headers to content, flags, folder and serialization, so reads and writes on the wrapper act on
 * the wrapped message. The superclass is built only from the delegate's session, so its own
 * headers and content start empty. Any MimeMessage method not overridden here works on that empty
 * state, not on the delegate. Being a MimeMessage subclass, the wrapper can go anywhere a
 * MimeMessage is expected while the wrapped instance keeps all the data.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

/*
            This class represents MimeMessage delegate
 */

public class MimeMessageWrapper extends MimeMessage {

    /**
     * The message that holds all the state. The wrapper keeps none of its own beyond what the
     * superclass constructor set up.
     */
    private final MimeMessage delegate;

    /**
     * Passing the delegate's session to super gives the inherited parts a session, and a null
     * delegate fails here on getSession.
     */
    public MimeMessageWrapper(MimeMessage delegate) {
        super(delegate.getSession());
        this.delegate = delegate;
    }

    @Override
    public Address[] getFrom() throws MessagingException {
        // Reads straight from the delegate, so a value set through the wrapper or directly on the
        // delegate is seen either way.
        return delegate.getFrom();
    }

    @Override
    public void setFrom(Address address) throws MessagingException {
        delegate.setFrom(address);
    }

    @Override
    public void setFrom(String s) throws MessagingException {
        delegate.setFrom(s);
    }

    @Override
    public void setFrom() throws MessagingException {
        // With no argument, the delegate derives the local address from its own session, the same
        // session the wrapper reports.
        delegate.setFrom();
    }

    @Override
    public void addFrom(Address[] addresses) throws MessagingException {
        // Adds to the delegate's existing From list rather than replacing it.
        delegate.addFrom(addresses);
    }

    @Override
    public Address getSender() throws MessagingException {
        return delegate.getSender();
    }

    @Override
    public void setSender(Address address) throws MessagingException {
        delegate.setSender(address);
    }

    @Override
    public Address[] getRecipients(Message.RecipientType recipientType) throws MessagingException {
        // Lookups go to the delegate, so recipients of any type set on it before wrapping are
        // returned.
        return delegate.getRecipients(recipientType);
    }

    @Override
    public Address[] getAllRecipients() throws MessagingException {
        return delegate.getAllRecipients();
    }

    @Override
    public void setRecipients(Message.RecipientType recipientType, Address[] addresses) throws MessagingException {
        delegate.setRecipients(recipientType, addresses);
    }

    @Override
    public void setRecipients(Message.RecipientType recipientType, String s) throws MessagingException {
        // The delegate parses the address string, so a malformed list raises its exception here.
        delegate.setRecipients(recipientType, s);
    }

    @Override
    public void addRecipients(Message.RecipientType recipientType, Address[] addresses) throws MessagingException {
        delegate.addRecipients(recipientType, addresses);
    }

    @Override
    public void addRecipients(Message.RecipientType recipientType, String s) throws MessagingException {
        delegate.addRecipients(recipientType, s);
    }

    @Override
    public Address[] getReplyTo() throws MessagingException {
        return delegate.getReplyTo();
    }

    @Override
    public void setReplyTo(Address[] addresses) throws MessagingException {
        delegate.setReplyTo(addresses);
    }

    @Override
    public String getSubject() throws MessagingException {
        return delegate.getSubject();
    }

    @Override
    public void setSubject(String s) throws MessagingException {
        delegate.setSubject(s);
    }

    @Override
    public void setSubject(String s, String s2) throws MessagingException {
        // The second argument is the charset the delegate uses to encode the subject.
        delegate.setSubject(s, s2);
    }

    @Override
    public Date getSentDate() throws MessagingException {
        return delegate.getSentDate();
    }

    @Override
    public void setSentDate(Date date) throws MessagingException {
        delegate.setSentDate(date);
    }

    @Override
    public Date getReceivedDate() throws MessagingException {
        // The received date is whatever the delegate reports, and a message built locally rather
        // than fetched from a store has none.
        return delegate.getReceivedDate();
    }

    @Override
    public int getSize() throws MessagingException {
        // Size and line count come from the delegate's content, and MimeMessage reports -1 when it
        // cannot tell.
        return delegate.getSize();
    }

    @Override
    public int getLineCount() throws MessagingException {
        return delegate.getLineCount();
    }

    @Override
    public String getContentType() throws MessagingException {
        // Type checks use the delegate's Content-Type header, so isMimeType matches what the
        // delegate itself would answer.
        return delegate.getContentType();
    }

    @Override
    public boolean isMimeType(String s) throws MessagingException {
        return delegate.isMimeType(s);
    }

    @Override
    public String getDisposition() throws MessagingException {
        return delegate.getDisposition();
    }

    @Override
    public void setDisposition(String s) throws MessagingException {
        // Disposition, like the other header-backed fields, is read and written on the delegate's
        // headers.
        delegate.setDisposition(s);
    }

    @Override
    public String getEncoding() throws MessagingException {
        return delegate.getEncoding();
    }

    @Override
    public String getContentID() throws MessagingException {
        return delegate.getContentID();
    }

    @Override
    public void setContentID(String cid) throws MessagingException {
        delegate.setContentID(cid);
    }

    @Override
    public String getContentMD5() throws MessagingException {
        return delegate.getContentMD5();
    }

    @Override
    public void setContentMD5(String s) throws MessagingException {
        delegate.setContentMD5(s);
    }

    @Override
    public String getDescription() throws MessagingException {
        return delegate.getDescription();
    }

    @Override
    public void setDescription(String s) throws MessagingException {
        delegate.setDescription(s);
    }

    @Override
    public void setDescription(String s, String s2) throws MessagingException {
        delegate.setDescription(s, s2);
    }

    @Override
    public String[] getContentLanguage() throws MessagingException {
        return delegate.getContentLanguage();
    }

    @Override
    public void setContentLanguage(String[] strings) throws MessagingException {
        delegate.setContentLanguage(strings);
    }

    @Override
    public String getMessageID() throws MessagingException {
        return delegate.getMessageID();
    }

    @Override
    public String getFileName() throws MessagingException {
        return delegate.getFileName();
    }

    @Override
    public void setFileName(String s) throws MessagingException {
        delegate.setFileName(s);
    }

    @Override
    public InputStream getInputStream() throws IOException, MessagingException {
        // Both streams come from the delegate: this one decoded by its transfer encoding, the raw
        // one below without decoding.
        return delegate.getInputStream();
    }

    @Override
    public InputStream getRawInputStream() throws MessagingException {
        return delegate.getRawInputStream();
    }

    @Override
    public DataHandler getDataHandler() throws MessagingException {
        return delegate.getDataHandler();
    }

    @Override
    public Object getContent() throws IOException, MessagingException {
        // The delegate's data handler builds the content, so a multipart body comes back as the
        // delegate's Multipart object.
        return delegate.getContent();
    }

    @Override
    public void setDataHandler(DataHandler dataHandler) throws MessagingException {
        delegate.setDataHandler(dataHandler);
    }

    @Override
    public void setContent(Object o, String s) throws MessagingException {
        // Setting content replaces the delegate's body and never touches the wrapper's inherited
        // content.
        delegate.setContent(o, s);
    }

    @Override
    public void setText(String s) throws MessagingException {
        delegate.setText(s);
    }

    @Override
    public void setText(String s, String s2) throws MessagingException {
        delegate.setText(s, s2);
    }

    @Override
    public void setText(String s, String s2, String s3) throws MessagingException {
        delegate.setText(s, s2, s3);
    }

    @Override
    public void setContent(Multipart multipart) throws MessagingException {
        delegate.setContent(multipart);
    }

    @Override
    public Message reply(boolean b) throws MessagingException {
        // The reply is created by the delegate and returned as is, not wrapped in this class.
        return delegate.reply(b);
    }

    @Override
    public Message reply(boolean b, boolean b2) throws MessagingException {
        return delegate.reply(b, b2);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException, MessagingException {
        // Serialization writes the delegate's headers and body, and the second form leaves out the
        // named headers.
        delegate.writeTo(outputStream);
    }

    @Override
    public void writeTo(OutputStream outputStream, String[] strings) throws IOException, MessagingException {
        delegate.writeTo(outputStream, strings);
    }

    @Override
    public String[] getHeader(String s) throws MessagingException {
        return delegate.getHeader(s);
    }

    @Override
    public String getHeader(String s, String s2) throws MessagingException {
        return delegate.getHeader(s, s2);
    }

    @Override
    public void setHeader(String s, String s2) throws MessagingException {
        // Header changes land on the delegate, so they show up in its writeTo output and in the
        // header enumerations below.
        delegate.setHeader(s, s2);
    }

    @Override
    public void addHeader(String s, String s2) throws MessagingException {
        delegate.addHeader(s, s2);
    }

    @Override
    public void removeHeader(String s) throws MessagingException {
        delegate.removeHeader(s);
    }

    @Override
    public Enumeration getAllHeaders() throws MessagingException {
        // The enumerations come from the delegate's header set, and the wrapper's own header set
        // is never consulted.
        return delegate.getAllHeaders();
    }

    @Override
    public Enumeration getMatchingHeaders(String[] strings) throws MessagingException {
        return delegate.getMatchingHeaders(strings);
    }

    @Override
    public Enumeration getNonMatchingHeaders(String[] strings) throws MessagingException {
        return delegate.getNonMatchingHeaders(strings);
    }

    @Override
    public void addHeaderLine(String s) throws MessagingException {
        delegate.addHeaderLine(s);
    }

    @Override
    public Enumeration getAllHeaderLines() throws MessagingException {
        return delegate.getAllHeaderLines();
    }

    @Override
    public Enumeration getMatchingHeaderLines(String[] strings) throws MessagingException {
        return delegate.getMatchingHeaderLines(strings);
    }

    @Override
    public Enumeration getNonMatchingHeaderLines(String[] strings) throws MessagingException {
        return delegate.getNonMatchingHeaderLines(strings);
    }

    @Override
    public Flags getFlags() throws MessagingException {
        return delegate.getFlags();
    }

    @Override
    public boolean isSet(Flags.Flag flag) throws MessagingException {
        return delegate.isSet(flag);
    }

    @Override
    public void setFlags(Flags flags, boolean b) throws MessagingException {
        // Flag changes are made on the delegate, so they follow whatever storage it has, such as
        // its folder.
        delegate.setFlags(flags, b);
    }

    @Override
    public void saveChanges() throws MessagingException {
        // Runs the delegate's save, so any headers it updates end up on the delegate and not on
        // the wrapper.
        delegate.saveChanges();
    }

    @Override
    public Session getSession() {
        // Returns the delegate's session, the same one handed to super, so both views agree.
        return delegate.getSession();
    }

    @Override
    public void setRecipient(Message.RecipientType recipientType, Address address) throws MessagingException {
        delegate.setRecipient(recipientType, address);
    }

    @Override
    public void addRecipient(Message.RecipientType recipientType, Address address) throws MessagingException {
        delegate.addRecipient(recipientType, address);
    }

    @Override
    public void setFlag(Flags.Flag flag, boolean b) throws MessagingException {
        delegate.setFlag(flag, b);
    }

    @Override
    public int getMessageNumber() {
        // Number, folder and expunged state are the delegate's, so the wrapper reports the
        // delegate's position in its folder.
        return delegate.getMessageNumber();
    }

    @Override
    public Folder getFolder() {
        return delegate.getFolder();
    }

    @Override
    public boolean isExpunged() {
        return delegate.isExpunged();
    }

    @Override
    public boolean match(SearchTerm term) throws MessagingException {
        // Search terms are evaluated against the delegate, so they see its headers, flags and
        // content.
        return delegate.match(term);
    }
}
