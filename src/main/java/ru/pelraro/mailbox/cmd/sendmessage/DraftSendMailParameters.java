/*
 * Send parameters for a draft. They add a draft_msg POST field whose value is read through
 * getDraftMsg, which returns the sending-mode message id.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class DraftSendMailParameters extends SendMailParametersImpl {
    /**
     * useGetter makes the sent value come from getDraftMsg, so a subclass that overrides
     * getDraftMsg changes what is sent.
     */
    @Param(method = HttpMethod.POST, name = "draft_msg", useGetter = true, getterName = "getDraftMsg")
    private static final String mDraftMsg = "";

    public DraftSendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    protected DraftSendMailParameters(MailboxContext mailboxContext, DraftSendMailParameters other) {
        super(mailboxContext, other);
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext mailboxContext) {
        return new DraftSendMailParameters(mailboxContext, this);
    }

    public String getDraftMsg() {
        return getSendingModeMessageId();
    }
}
