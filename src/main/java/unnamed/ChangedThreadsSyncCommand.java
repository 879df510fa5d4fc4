/*
 * Base for commands that act on mail threads changed locally. The constructor adds a database
 * query that selects the current login's threads matching the given change mask, and subclasses
 * handle those threads through the mass-operation machinery. Only results of MarkThreadCommand and
 * its subclasses count as statuses to handle. isErrorResult tells callers whether a network
 * command ended in a failure-type status or was cancelled.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkThreadCommand;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class ChangedThreadsSyncCommand<T extends CommandResult<?, ? extends CommandStatus<?>>> extends MassOperationCommand<MailThreadRepresentation, T> {

	private final Context context;
	private final ChangesBitmask changes;

	public ChangedThreadsSyncCommand(Context context, MailboxContext mailboxContext, ChangesBitmask changes) {
		super(context, mailboxContext, false);
		this.context = context;
		this.changes = changes;
		// Added during construction, after the superclass constructor has run, using the login of
		// the mailbox context's profile.
		addCommand(
				new SelectLocalChangedThreadsDbCmd(
						context,
						new SelectLocalChangedThreadsDbCmd.ChangedThreadsParams(
								getMailboxContext().getProfile().getLogin(),
								this.changes
						)
				)
		);
	}

	@Override
	protected boolean shouldHandleStatus(CommandResult<?, ?> cmd) {
		// Checks the runtime class with isAssignableFrom, so subclasses of MarkThreadCommand match
		// too; every other command's result, the database query included, is not handled.
		return MarkThreadCommand.class.isAssignableFrom(cmd.getClass());
	}

	public static boolean isErrorResult(NetworkCommand<?, ?> cmd) {
		CommandStatus<?> result = cmd.getResult();
		// True for the listed auth, access, redirect, cancellation, incomplete-execution, session,
		// login and retry-limit statuses, for missing header, body or message, or when the command
		// itself reports being cancelled. An OK status, or a null result from a command that is
		// not cancelled, gives false.
		return result instanceof CommandStatus.NO_AUTH
				|| result instanceof CommandStatus.NO_AUTH_MULTIPLE
				|| result instanceof CommandStatus.FOLDER_ACCESS_DENIED
				|| result instanceof CommandStatus.REDIRECT
				|| result instanceof CommandStatus.CANCELLED
				|| result instanceof CommandStatus.AUTH_CANCELLED
				|| result instanceof CommandStatus.NOT_EXECUTED
				|| result instanceof CommandStatus.NOT_COMPLETED
				|| result instanceof CommandStatus.BAD_SESSION
				|| result instanceof CommandStatus.ERROR_INVALID_LOGIN
				|| result instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED
				|| result instanceof MailCommandStatus.NO_HEADER
				|| result instanceof MailCommandStatus.NO_BODY
				|| result instanceof MailCommandStatus.NO_MSG
				|| cmd.isCancelled(); //CMD cancelled
	}

	protected ChangesBitmask getChanges() {
		return changes;
	}

	protected Context getSyncContext() {
		return context;
	}

}
