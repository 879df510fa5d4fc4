/*
 * Builds the database query for one thread's messages for the account of the given mailbox
 * context. It holds the mailbox context and the application context. createQuery fills in the
 * login, thread id and limit, and createSelectCommand, supplied by subclasses, picks which
 * messages are selected.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Builds the database query for the messages of one thread of the context's account; subclasses
 * choose which messages the query selects.
 */
public abstract class ThreadQueryCommand {

    private final MailboxContext mMailboxContext;
    private final Context mAppContext;

    public ThreadQueryCommand(MailboxContext mailboxContext, Context context) {
        mMailboxContext = mailboxContext;
        // Only the application context is kept, not the context passed in.
        mAppContext = context.getApplicationContext();
    }

    /**
     * The login is read from the profile on each call, not at construction.
     */
    public SelectMessagesInThreadDbCmd createQuery(String threadId, int limit) {
        return createSelectCommand(new SelectMessagesInThreadDbCmd.Params(
                mMailboxContext.getProfile().getLogin(), threadId, limit));
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    protected Context getAppContext() {
        return mAppContext;
    }

    /**
     * Must not return null; it gets fully built params.
     */
    @NonNull
    protected abstract SelectMessagesInThreadDbCmd createSelectCommand(SelectMessagesInThreadDbCmd.Params params);
}
