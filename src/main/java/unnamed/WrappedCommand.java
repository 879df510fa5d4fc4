/*
 * Adds the given command as the group's only subcommand. It overrides onExecuteCommand so that,
 * when that exact instance runs, its result becomes the group's result.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs one command as a mailbox command group; the group's result is the command's result.
 */
public class WrappedCommand<P, R> extends BaseMailboxCommand {

    private final CommandResult<P, R> mCommand;

    public WrappedCommand(Context context, MailboxContext mailboxContext, CommandResult<P, R> command) {
        super(context, mailboxContext);
        mCommand = command;
        addCommand(command);
    }

    public CommandResult<P, R> getCommand() {
        return mCommand;
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        // An identity check: only the wrapped instance sets the result, and any other command
        // passes its result through unchanged.
        if (command == mCommand) {
            setResult(result);
        }
        return result;
    }
}
