/*
 * Runs a command group against one mailbox, with its context and background flag fixed at
 * construction. When a command fails with NO_AUTH, NO_AUTH_MULTIPLE or BAD_SESSION, setupAuthCmd
 * queues sign-in commands before the superclass handler runs; getAuthCommands empties that queue
 * when it hands it out, and each sign-in status arrives in onAuthCmdCompleted. Subclasses can
 * queue their own commands in prepareCommands, which runs at the start of every execution.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * A command group working on one mailbox. When a server command answers NO_AUTH or BAD_SESSION,
 * the commands that sign the account in again run first and the failed command runs once more;
 * if signing in fails, the group stops with that status.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseMailboxCommand")
public abstract class BaseMailboxCommand extends AuthorizedCommand {

    protected final Context mContext;
    private final MailboxContext mMailboxContext;
    private final boolean mBackground;
    private List<CommandResult<?, ? extends CommandStatus<?>>> mAuthCommands =
            new ArrayList<CommandResult<?, ? extends CommandStatus<?>>>();

    public BaseMailboxCommand(Context context, MailboxContext mailboxContext) {
        // Commands built this way are not background ones.
        this(context, mailboxContext, false);
    }

    public BaseMailboxCommand(Context context, MailboxContext mailboxContext, boolean background) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mBackground = background;
    }

    /**
     * A group on the mailbox with no commands yet.
     */
    public static BaseMailboxCommand createRequest(Context context, MailboxContext mailboxContext) {
        return new MailboxCommandGroup(context, mailboxContext);
    }

    /**
     * A group on the mailbox that runs the command, signing in again when it needs to.
     */
    public static BaseMailboxCommand createRequest(Context context, MailboxContext mailboxContext,
                                                   CommandResult<?, ?> command) {
        BaseMailboxCommand request = new MailboxCommandGroup(context, mailboxContext);
        request.addCommand(command);
        return request;
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public String getLogin() {
        return mMailboxContext.getProfile().getLogin();
    }

    protected boolean isBackground() {
        return mBackground;
    }

    /**
     * Lets subclasses queue their commands right before the run.
     */
    protected void prepareCommands() {
    }

    @Override
    protected Object onExecute() {
        prepareCommands();
        // prepareCommands runs first, so the commands it adds are part of this run.
        return super.onExecute();
    }

    @Override
    protected void onNoAuth(CommandStatus.NO_AUTH<?> result) {
        // Only data that is an AuthErrorInfo is passed on; anything else becomes null, which the
        // default setupAuthCmd does not read anyway.
        setupAuthCmd(result.getData() instanceof AuthErrorInfo ? (AuthErrorInfo) result.getData() : null);
        super.onNoAuth(result);
    }

    @Override
    protected void onNoAuth(CommandStatus.NO_AUTH_MULTIPLE result) {
        setupAuthCmd(result.getData() instanceof AuthErrorInfo ? (AuthErrorInfo) result.getData() : null);
        super.onNoAuth(result);
    }

    @Override
    protected void onBadSession(CommandStatus.BAD_SESSION<?> result) {
        setupAuthCmd(result.getAuthInfo());
        super.onBadSession(result);
    }

    /**
     * Queues the commands that sign the mailbox's account in: by default the account login.
     */
    protected void setupAuthCmd(AuthErrorInfo authErrorInfo) {
        // The error info is not used here: the login command is built for the mailbox's login, and
        // subclasses may override this to queue other commands.
        addAuthCommand(new MailAuthCommandFactory().createCommand(mContext, getLogin()));
    }

    /**
     * Queues a command that signs in; its result must be a CommandStatus.
     */
    @SuppressWarnings("unchecked")
    protected void addAuthCommand(CommandResult<?, ?> command) {
        mAuthCommands.add((CommandResult<?, ? extends CommandStatus<?>>) command);
    }

    /**
     * Hands out the auth commands queued since the last call.
     */
    @Override
    protected List<CommandResult<?, ? extends CommandStatus<?>>> getAuthCommands() {
        // Swapping in a new list hands each queued command out once; a later auth failure queues a
        // fresh batch instead of rerunning the old one.
        List<CommandResult<?, ? extends CommandStatus<?>>> commands = mAuthCommands;
        mAuthCommands = new ArrayList<CommandResult<?, ? extends CommandStatus<?>>>();
        return commands;
    }

    /**
     * A failed sign-in ends the group with its status, so the failed command is not run again; a
     * refused password marks the account unauthorized, as the IMAP login does.
     */
    @Override
    protected void onAuthCmdCompleted(CommandStatus<?> status) {
        if (status instanceof CommandStatus.NO_AUTH) {
            // A NO_AUTH sign-in invalidates the token of this login's account, then falls through
            // to stop the group below, since NO_AUTH is not OK.
            new AccountAuthenticatorAdapter(mContext).invalidateToken(new Account(getLogin(), "tormail.pelraro.ru"));
        }
        if (!(status instanceof CommandStatus.OK)) {
            // Any status other than OK drops every remaining command and becomes the group's own
            // status; on OK nothing is done here.
            removeAllCommands();
            onSetStatusFromExecutedCommand(status);
        }
    }
}
