/*
 * Wraps a mailbox context as command parameters with value equality on it, so two params for the
 * same context are equal and hash alike.
 */
package unnamed;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Command parameters bound to one mailbox context.
 */
public class MailboxContextParams {

    private final MailboxContext mMailboxContext;

    public MailboxContextParams(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof: a subclass instance never equals a plain one, even with
        // the same context.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MailboxContextParams that = (MailboxContextParams) o;
        // Two null contexts count as equal, which matches the 0 hash below.
        return mMailboxContext != null ? mMailboxContext.equals(that.mMailboxContext) : that.mMailboxContext == null;
    }

    @Override
    public int hashCode() {
        return mMailboxContext != null ? mMailboxContext.hashCode() : 0;
    }
}
