/*
 * Environment that prefetch states report their successors to, either as a state or as a mailbox
 * context, and that exposes the current thread or mail mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;

public interface StateContainer extends PrefetcherEnvironment {

    void nextState(MailboxContext mailboxContext);

    void nextState(PrefetcherState state);

    void pushState(PrefetcherState state);

    Mode getMode();

    enum Mode {
        THREAD, MAIL;
    }
}
