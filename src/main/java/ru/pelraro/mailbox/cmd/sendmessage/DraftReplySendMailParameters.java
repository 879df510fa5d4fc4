/*
 * Draft-edit parameters for a reply draft. getDraftMsg returns null, and edit copies into this
 * same type so later edits keep the class.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

public class DraftReplySendMailParameters extends DraftEditSendMailParameters {
    public DraftReplySendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    protected DraftReplySendMailParameters(MailboxContext mailboxContext, DraftReplySendMailParameters other) {
        super(mailboxContext, other);
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext mailboxContext) {
        return new DraftReplySendMailParameters(mailboxContext, this);
    }

    /**
     * Overrides the parent getter, which returns the sending-mode message id.
     */
    @Override
    public String getDraftMsg() {
        return null;
    }
}
