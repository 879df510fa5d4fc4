/*
 * Base group for IMAP work. It looks up the account's IMAP provider settings, logs in, and hands
 * the connected IMAPStore to onStoreConnected, where subclasses queue their own commands. Results
 * flow in order through onExecuteCommand: the provider lookup queues ImapLoginCommand2, whose OK
 * data reaches login(), which queues ImapLoginCommand, whose OK data is the store. An ERROR result
 * from any command ends the group through finishWithStatus, and onExecute then returns that status
 * instead of the normal result. Cancellation and status updates share the object's monitor, so a
 * late status cannot overwrite CANCELLED.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.imap.ImapCommand;
import ru.pelraro.mailbox.cmd.imap.ImapLoginCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ImapPersistProviderInfo;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SelectImapProviderCmd;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapCommandGroup", logLevel = Level.D)
public class ImapCommandGroup extends BaseMailboxCommand {

    /**
     * Credentials from the first ImapLoginCommand2 are kept and passed to later login commands,
     * including the one rebuilt after a bad session.
     */
    private AccountTokenProvider credentials;
    private IMAPStore store;
    private ImapProviderSettings providerInfo;
    /**
     * Non-null once the group has been ended; it then takes priority in onExecute and
     * getAuthorizationStatus.
     */
    private CommandStatus<?> status;
    private ImapLoginParams loginParams;

    public ImapCommandGroup(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        SelectImapProviderCmd cmd =
                SelectImapProviderCmd.createInstanceForLogin(context, mailboxContext.getProfile().getLogin());
        addCommand(cmd);
    }

    public IMAPStore getStore() {
        return store;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof SelectImapProviderCmd) {
            AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long> response = (AsyncDbHandler.CommonResponse<ImapPersistProviderInfo, Long>) result;
            if (response != null && response.getObj() != null) {
                providerInfo = new ImapProviderSettings((ImapPersistProviderInfo) response.getObj());

                // The first lookup creates the credentials through ImapLoginCommand2; later
                // lookups reuse them.
                if (credentials == null) {
                    ImapLoginCommand2 loginCommand =
                            new ImapLoginCommand2(getContext(), getLogin(), providerInfo);
                    credentials = loginCommand.getCredentials();
                    addCommand(loginCommand);
                } else {
                    addCommand(new ImapLoginCommand2(getContext(), getLogin(), credentials, providerInfo));
                }
            }
        } else if (cmd instanceof ImapLoginCommand2 && result instanceof CommandStatus.OK && !cmd.isCancelled()) {
            login(((CommandStatus<ImapLoginParams>) result).getData());
        } else if (cmd instanceof ImapLoginCommand && result instanceof CommandStatus.OK && !cmd.isCancelled()) {
            IMAPStore s = (IMAPStore) ((CommandStatus) result).getData();
            // Only the first store is kept and announced, so a second successful login does not
            // make subclasses queue their work twice.
            if (store == null) {
                store = s;
                onStoreConnected(store);
            }
        }
        // Checked for every command, including those added by subclasses, after the type-specific
        // handling above.
        if (result instanceof CommandStatus.ERROR) {
            finishWithStatus((CommandStatus<?>) result);
        }


        return result;
    }

    protected void login(ImapLoginParams params) {
        this.loginParams = params;
        addCommand(new ImapLoginCommand(loginParams, credentials, store));
    }

    protected void finishWithStatus(CommandStatus<?> status) {
        removeAllCommands();
        this.status = status;
        if (this.status instanceof CommandStatus.OK) {
        }
    }

    @Override
    protected Object onExecute() {
        super.onExecute();
        return status == null ? getResult() : status;
    }

    protected void onStoreConnected(IMAPStore store) {}

    @Override
    protected void onBadSession(CommandStatus.BAD_SESSION<?> badSession) {
        // For IMAP bad sessions the auth info is replaced with BadSessionAuthCommand, which
        // setupAuthCmd recognises in order to queue a fresh ImapLoginCommand. Its constructor
        // reads loginParams, so login() must have run first.
        if (badSession.getAuthInfo().getCommandInfo().name().equals("IMAP")) {
            BadSessionAuthCommand authInfo = new BadSessionAuthCommand();
            super.onBadSession(new CommandStatus.BAD_SESSION<>(authInfo));
        } else {
            super.onBadSession(badSession);
        }
    }

    @Override
    protected void setupAuthCmd(AuthErrorInfo authErrorInfo) {
        if (authErrorInfo instanceof BadSessionAuthCommand) {
            addAuthCommand(new ImapLoginCommand(loginParams, credentials, store));
        } else {
            super.setupAuthCmd(authErrorInfo);
        }
    }

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        return status != null ? status : new CommandStatus.OK<>();
    }

    protected ImapProviderSettings getProviderInfo() {
        return providerInfo;
    }

    class BadSessionAuthCommand extends AuthErrorInfo {
        public BadSessionAuthCommand() {
            super(loginParams.getLogin(), ImapCommand.getCommandAnnotation(), loginParams.getPassword());
        }
    }

    @Override
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        // Once the group is cancelled, statuses from commands that are still finishing are
        // ignored, which keeps the CANCELLED result set in cancel.
        synchronized (this) {
            if (!isCancelled()) {
                super.onSetStatusFromExecutedCommand(status);
            }
        }
    }

    @Override
    public void cancel() {
        synchronized (this) {
            super.cancel();
            setResult(new CommandStatus.CANCELLED<>());
        }
    }
}
