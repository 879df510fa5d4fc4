/*
 * Routes every finished Command to an overload that subclasses can override. Other CommandResult
 * kinds go straight to the base handler.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A group of mailbox commands whose subclass handles each finished {@link Command} of the group
 * in {@link #onExecuteCommand(Command)}.
 */
public abstract class MoveGroupCommand extends BaseMailboxCommand {

    public MoveGroupCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T onExecuteCommand(CommandResult<?, T> command) {
        if (command instanceof Command) {
            return onExecuteCommand((Command<?, T>) command);
        }
        return super.onExecuteCommand(command);
    }

    protected <T> T onExecuteCommand(Command<?, T> command) {
        // This super call reaches the base class's method, not this class's dispatcher, so the two
        // overloads never call each other endlessly.
        return super.onExecuteCommand((CommandResult<?, T>) command);
    }
}
