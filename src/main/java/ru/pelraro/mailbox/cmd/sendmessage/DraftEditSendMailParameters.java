/*
 * Request parameters for saving an edited draft. The func field is set to message_to_draft, a POST
 * field named draft is sent with a fixed value, and the sending mode is null. edit builds a copy
 * of the same type through the copying constructor, and equals and hashCode extend the parent
 * versions.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class DraftEditSendMailParameters extends DraftSendMailParameters {

    /**
     * Static constant, so every instance sends the same value for the draft field.
     */
    @Param(method = HttpMethod.POST, name = "draft")
    private static final String DRAFT_SENDING_MODE = "1";

    public DraftEditSendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
        setFuncFiledValue("message_to_draft");
    }

    /**
     * Copying constructor used by edit; it calls only the parent copying constructor and does not
     * call setFuncFiledValue itself.
     */
    protected DraftEditSendMailParameters(MailboxContext mailboxContext, DraftEditSendMailParameters other) {
        super(mailboxContext, other);
    }

    @Override
    public String getSendingMode() {
        return null;
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext mailboxContext) {
        return new DraftEditSendMailParameters(mailboxContext, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DraftEditSendMailParameters)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        DraftEditSendMailParameters that = (DraftEditSendMailParameters) o;

        return !(DRAFT_SENDING_MODE != null ? !DRAFT_SENDING_MODE.equals(DRAFT_SENDING_MODE) : DRAFT_SENDING_MODE != null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (DRAFT_SENDING_MODE != null ? DRAFT_SENDING_MODE.hashCode() : 0);
        return result;
    }
}
