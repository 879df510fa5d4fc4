/*
 * Base Accessibility check for subclasses that need the MailboxContext passed in at construction.
 */
package ru.pelraro.mailbox.content;

public abstract class ContextualAccess implements Accessibility {

    private final MailboxContext mContext;

    public ContextualAccess(MailboxContext context) {
        mContext = context;
    }

    protected MailboxContext getMailboxContext() {
        return mContext;
    }

}
