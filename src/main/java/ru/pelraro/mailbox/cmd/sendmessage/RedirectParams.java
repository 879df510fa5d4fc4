/*
 * Parameters for redirecting an existing message to a new recipient, posted with the func value
 * ajax_bounce_msg. Only two fields carry data: the source message id, sent as id, and the target
 * address, sent as RedirectTo. The to and sending-mode-message-id accessors read and write these
 * fields. The subject, body, cc, bcc and bundle-id setters do nothing, and getMessageId and
 * getSendingMode return null.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class RedirectParams extends SendMailParametersImpl {

    @Param(method = HttpMethod.POST, name = "id")
    private String mRedirectMsg;

    @Param(method = HttpMethod.POST, name = "RedirectTo")
    private String mRedirectTo;

    public RedirectParams(MailboxContext mailboxContext) {
        super(mailboxContext);
        setFuncFiledValue("ajax_bounce_msg");
    }

    private RedirectParams(MailboxContext mailboxContext, RedirectParams other) {
        super(mailboxContext, other);
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext mailboxContext) {
        return new RedirectParams(mailboxContext, this);
    }

    @Override
    public String getSendingMode() {
        return null;
    }

    /**
     * No-op, so a subject set through the shared interface is dropped; the body, cc, bcc and
     * bundle-id setters below behave the same way.
     */
    @Override
    public void setSubject(String subject) {
    }

    @Override
    public void setMessageBodyPlain(String messageBodyPlain) {
    }

    @Override
    public void setMessageBodyHtml(String messageBodyHtml) {
    }

    @Override
    public String getMessageId() {
        return null;
    }

    @Override
    public void setCc(String cc) {
    }

    @Override
    public void setBcc(String bcc) {
    }

    @Override
    public void setBundleMessageId(String bundleMessageId) {
    }

    public String getRedirectMsg() {
        return mRedirectMsg;
    }

    /**
     * Shares mRedirectMsg with getRedirectMsg, so setSendingModeMessageId fills the id POST field.
     */
    @Override
    public String getSendingModeMessageId() {
        return mRedirectMsg;
    }

    @Override
    public String getTo() {
        return mRedirectTo;
    }

    /**
     * Writes the RedirectTo field; e.g. after setTo with an address, getTo returns that address.
     */
    @Override
    public void setTo(String to) {
        mRedirectTo = to;
    }

    @Override
    public void setSendingModeMessageId(String sendingMessageId) {
        mRedirectMsg = sendingMessageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because classes are compared with getClass, an instance of a subclass never equals a
        // RedirectParams.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        RedirectParams that = (RedirectParams) o;

        return !(mRedirectMsg != null ? !mRedirectMsg.equals(that.mRedirectMsg) : that.mRedirectMsg != null)
                && !(mRedirectTo != null ? !mRedirectTo.equals(that.mRedirectTo) : that.mRedirectTo != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mRedirectMsg != null ? mRedirectMsg.hashCode() : 0);
        result = 31 * result + (mRedirectTo != null ? mRedirectTo.hashCode() : 0);
        return result;
    }
}
