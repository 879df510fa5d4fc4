/*
 * Send parameters for replying to a message. A re_msg POST field takes its value from getReplyMsg,
 * which returns the sending-mode message id. edit copies into the same class, and equals and
 * hashCode extend the parent versions with the static field.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplySendMailParameters extends SendMailParametersImpl {
    /**
     * useGetter makes the sent value come from getReplyMsg rather than from this field.
     */
    @Param(method = HttpMethod.POST, name = "re_msg", useGetter = true, getterName = "getReplyMsg")
    private static final String mReplyMsg = "";

    public ReplySendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    private ReplySendMailParameters(MailboxContext mailboxContext, ReplySendMailParameters other) {
        super(mailboxContext, other);
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext mailboxContext) {
        return new ReplySendMailParameters(mailboxContext, this);
    }

    public String getReplyMsg() {
        return getSendingModeMessageId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets subclass instances pass this check before the parent comparison runs.
        if (!(o instanceof ReplySendMailParameters)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ReplySendMailParameters that = (ReplySendMailParameters) o;

        return !(mReplyMsg != null ? !mReplyMsg.equals(that.mReplyMsg) : that.mReplyMsg != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mReplyMsg != null ? mReplyMsg.hashCode() : 0);
        return result;
    }
}
