/*
 * Base for command chains that need authorisation. The result of each queued command is inspected,
 * and on a not-authorised or bad-session status the subclass's auth commands are pushed to the
 * front of the queue. onExecuteCommand sorts each command into four cases: an auth command, a
 * server command marked with CommandConfig, a command that tracks its own authorisation, or
 * anything else. The server and authorisation-tracking cases store their status as this chain's
 * result. A null result is stored as an empty-result error, and getAuthorizationStatus exposes the
 * chain's result to an outer chain.
 */
package unnamed;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AuthorizedCommand", logLevel = Level.V)
public abstract class AuthorizedCommand extends Command<Object, Object> implements AuthorizationAwareCommand {

	/**
	 * Null until the first auth failure, and replaced with a fresh list from getAuthCommands each
	 * time auth commands are queued, so contains checks only the latest batch.
	 */
	private List<CommandResult<?, ? extends CommandStatus<?>>> mAuthCmdList;

	@SuppressWarnings("unchecked")
	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(CommandResult<?, T> command) {
		Object result;
		// The auth commands are looked for first, as they are themselves annotated with
		// CommandConfig. Commands annotated with CommandConfig are taken to return a
		// CommandStatus; any other result makes the cast throw ClassCastException.
		if (mAuthCmdList != null && mAuthCmdList.contains(command)) {
            result = super.onExecuteCommand(command);
			// Auth command results go to the subclass hook and are not stored as this chain's
			// result.
			onAuthCmdCompleted((CommandStatus<?>) result);
		} else if (command.getClass().getAnnotation(CommandConfig.class) != null) {
			result = executeSingleCommand(command);
			// The status becomes this chain's result before processServerCommandResult decides
			// whether to queue the auth commands.
			onSetStatusFromExecutedCommand((CommandStatus<?>) result);
			processServerCommandResult(command, (CommandStatus<?>) result);
		} else if (command instanceof AuthorizationAwareCommand) {
			result = super.onExecuteCommand(command);
			AuthorizationAwareCommand authCmd = (AuthorizationAwareCommand) command;
			onSetStatusFromExecutedCommand(authCmd.getAuthorizationStatus());
		} else {
            result = super.onExecuteCommand(command);
        }
		return (T) result;
	}

	protected abstract void onAuthCmdCompleted(CommandStatus<?> status);

	protected abstract List<CommandResult<?, ? extends CommandStatus<?>>> getAuthCommands();

	/**
	 * @param result to check and corresponding actions depending on {@code result} content
	 */
	protected <T extends CommandStatus<?>> void processServerCommandResult(CommandResult<?, ?> command, T result) {
        if (result instanceof CommandStatus.NO_AUTH) {
            onNoAuth((CommandStatus.NO_AUTH<?>) result);
        } else if (result instanceof CommandStatus.NO_AUTH_MULTIPLE) {
            onNoAuth((CommandStatus.NO_AUTH_MULTIPLE) result);
        } else if (result instanceof CommandStatus.BAD_SESSION) {
            onBadSession((CommandStatus.BAD_SESSION<?>) result);
        } else {
            // On the three auth failures the command is not removed here; every other status
            // removes it.
            removeCommand(command);
        }
	}

	public boolean statusOK() {
		return super.getResult() instanceof CommandStatus.OK;
	}

    @Override
	public synchronized void setResult(Object result) {
		// A null result, including one passed through onSetStatusFromExecutedCommand, is stored as
		// EMPTY_RESULT_ERROR, so statusOK returns false for it.
		if(result == null) {
			super.setResult(new MailCommandStatus.EMPTY_RESULT_ERROR());
		} else {
			super.setResult(result);
		}
	}

	protected void onNoAuth(CommandStatus.NO_AUTH<?> result) {
		addAuthCommandsAtFront();
	}

	protected void onNoAuth(CommandStatus.NO_AUTH_MULTIPLE result) {
		addAuthCommandsAtFront();
	}

	protected void onBadSession(CommandStatus.BAD_SESSION<?> result) {
		addAuthCommandsAtFront();
	}

	protected void addAuthCommandsAtFront() {
        mAuthCmdList = getAuthCommands();
        // Each NO_AUTH, NO_AUTH_MULTIPLE or BAD_SESSION result calls this again, so every such
        // failure queues a new set of auth commands.
        for (CommandResult<?, ? extends CommandStatus<?>> authCommand : mAuthCmdList) {
            addCommandAtFront(authCommand);
        }
    }

	protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
		setResult(status);
	}

	@Override
	public CommandStatus<?> getAuthorizationStatus() {
		Object status = getResult();
		// When the stored result is not a CommandStatus, including when nothing has been stored
		// yet, the chain reports OK, so an outer AuthorizedCommand stores OK for it.
		return status instanceof CommandStatus ? (CommandStatus<?>) status : new CommandStatus.OK<Object>();
	}
}
