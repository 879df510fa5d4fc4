/*
 * A chain of commands on one mailbox whose status handling covers only commands of the classes
 * passed in. The base class asks shouldHandleStatus about each finished command, and this filter
 * answers by class. createListener returns whatever createCallbacks returns, so a subclass changes
 * the reaction to statuses by overriding createCallbacks alone.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs its commands in order on one mailbox. The statuses of the commands of the given classes
 * are the chain's status, and by default the first failed one (other than an auth error, after
 * which the account is signed in again) ends the chain.
 */
@LogConfig(logLevel = Level.D, logTag = "SyncCommandChain")
public class SyncCommandChain extends StatusHandlingCommand {

    /**
     * Instances of these classes count toward the chain's status; subclasses match too because
     * isInstance is used. An empty array means no command's status is handled.
     */
    private final Class<?>[] mStatusCommandClasses;

    public SyncCommandChain(Context context, MailboxContext mailboxContext, Class<?>... statusCommandClasses) {
        super(context, mailboxContext, false);
        mStatusCommandClasses = statusCommandClasses;
    }

    @Override
    public StatusListener createListener() {
        // Delegates so that subclasses override createCallbacks rather than createListener.
        return createCallbacks();
    }

    /**
     * The listener of the statuses; null keeps the default, which ends the chain on a failure.
     */
    public StatusListener createCallbacks() {
        return null;
    }

    @Override
    protected boolean shouldHandleStatus(CommandResult<?, ?> cmd) {
        // Example: with SyncMailboxCommand.class given, a SyncMailboxCommand or any subclass gives
        // true and every other command gives false. A null command gives false before the loop
        // runs.
        if (cmd == null) {
            return false;
        }
        for (Class<?> commandClass : mStatusCommandClasses) {
            if (commandClass.isInstance(cmd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passed on to the sync commands the transport makes, so they run the way the chain does.
     */
    protected boolean isBackgroundSync() {
        // The same value as isBackground, under the name the transport's sync commands use.
        return isBackground();
    }
}
