/*
 * Draft-edit parameters for a new draft. They behave like DraftEditSendMailParameters, except that
 * getDraftMsg returns null and edit copies into this same type.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

public class DraftNewEditSendMailParameters extends DraftEditSendMailParameters {
    public DraftNewEditSendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    private DraftNewEditSendMailParameters(MailboxContext mailboxContext, DraftNewEditSendMailParameters other) {
        super(mailboxContext, other);
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext mailboxContext) {
        return new DraftNewEditSendMailParameters(mailboxContext, this);
    }

    /**
     * Returns null where the parent returns the sending-mode message id.
     */
    @Override
    public String getDraftMsg() {
        return null;
    }
}
