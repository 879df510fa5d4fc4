/*
 * Runs a command that adds a mail filter inside the filter-existence command chain, and records
 * whether the server refused it for going over a limit. The constructor queues the add command
 * with addCommand. onExecuteCommand lets the parent run each command, then checks only the add
 * command's result. isOverLimit reports the flag after execution has passed through.
 */
package unnamed;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class AddFilterCommandWrapper extends FilterExistenceCommand {

	/**
	 * Set only when the add command returns an ERROR whose data is the string "over_limit", and
	 * never set back to false.
	 */
	private boolean overLimit;

	public AddFilterCommandWrapper(Context context, MailboxContext mailboxContext, FilterParameters parameters) {
		super(context, mailboxContext, parameters);
		addCommand(new AddFilterCommand(context, new AddFilterCommand.Params(mailboxContext, parameters)));
	}

    public boolean isOverLimit() {
        return overLimit;
    }

    @SuppressWarnings("unchecked")
	@CheckForNull
	@Nullable
	@Override
	protected <T> T onExecuteCommand(CommandResult<?, T> command) {
		Object commandResult = super.onExecuteCommand(command);
		if (command instanceof AddFilterCommand && commandResult instanceof CommandStatus.ERROR) {
			CommandStatus.ERROR<?> error = (CommandStatus.ERROR<?>) commandResult;
			// The instanceof check comes before the cast, so error data that is null or not a
			// String is skipped without an exception.
			if (error.getData() instanceof String && ((String) error.getData()).equals("over_limit")) {
				overLimit = true;
			}
		}
		return (T) commandResult;
	}
}
