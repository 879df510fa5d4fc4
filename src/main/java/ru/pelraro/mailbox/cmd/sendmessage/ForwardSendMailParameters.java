/*
 * Send parameters for forwarding a message. A fwd_msg POST field is filled from getForwardMsg,
 * which returns the sending-mode message id. edit makes a copy of the same class, and equals and
 * hashCode add the static field to the parent's comparison.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class ForwardSendMailParameters extends SendMailParametersImpl {

    /**
     * The sent value comes from getForwardMsg because useGetter is set.
     */
    @Param(method = HttpMethod.POST, name = "fwd_msg", useGetter = true, getterName = "getForwardMsg")
    private static final String mForwardMsg = "";

    public ForwardSendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    private ForwardSendMailParameters(MailboxContext mailboxContext, ForwardSendMailParameters other) {
        super(mailboxContext, other);
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext mailboxContext) {
        return new ForwardSendMailParameters(mailboxContext, this);
    }

    public String getForwardMsg() {
        return getSendingModeMessageId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts subclass instances as well, unlike a getClass comparison.
        if (!(o instanceof ForwardSendMailParameters)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ForwardSendMailParameters that = (ForwardSendMailParameters) o;

        return !(mForwardMsg != null ? !mForwardMsg.equals(that.mForwardMsg) : that.mForwardMsg != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mForwardMsg != null ? mForwardMsg.hashCode() : 0);
        return result;
    }
}
