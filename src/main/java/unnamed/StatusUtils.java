/*
 * Network command base that exposes the mailbox of its params and a static test for redirect
 * results.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Base of the server commands bound to one mailbox, and the checks of command results.
 */
public abstract class StatusUtils<P, R> extends NetworkCommand<P, R> {

    public StatusUtils(Context context, P params) {
        super(context, params);
    }

    /**
     * The mailbox the params are bound to.
     */
    public MailboxContext getMailboxContext() {
        // The params must implement MailboxContextParams; any other type fails here with
        // ClassCastException.
        return ((MailboxContextParams) getParams()).getMailboxContext();
    }

    public static boolean statusRedirect(Object result) {
        // A null result, or any other status, gives false.
        return result instanceof CommandStatus.REDIRECT;
    }
}
