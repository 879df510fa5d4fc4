/*
 * Base for mailbox commands that decide per sub-command whether its status matters. For a command
 * that passes shouldHandleStatus, the result goes to a StatusListener after execution and may
 * become this command's status; statuses of other commands are ignored. Subclasses can supply a
 * listener through createListener, and a null listener is replaced by DefaultStatusListener.
 */
package unnamed;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class StatusHandlingCommand extends BaseMailboxCommand {

	protected final StatusListener listener;

	public StatusHandlingCommand(Context context, MailboxContext mailboxContext, boolean background) {
		super(context, mailboxContext, background);
		// createListener is called from the constructor, so a subclass override runs before that
		// subclass's own fields are initialised.
		StatusListener listener = createListener();
		this.listener = listener == null ? createDefaultListener() : listener;
	}

	public interface StatusListener {

		void handleStatus(CommandStatus<?> status, BaseMailboxCommand command);

	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
		T result = super.onExecuteCommand(cmd);
		if(shouldHandleStatus(cmd)){
			// The result is cast to CommandStatus and passed on even when it is null.
			listener.handleStatus((CommandStatus<?>) result, this);
		}
		return result;
	}

	@Override
	protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
		if (shouldHandleStatus(getCurrentCommand())) {
			super.onSetStatusFromExecutedCommand(status);
		}
	}

	@Nullable
	public StatusListener createListener() {
		return null;
	}

	private StatusListener createDefaultListener() {
		return new DefaultStatusListener();
	}

	protected abstract boolean shouldHandleStatus(CommandResult<?, ?> cmd);

	public static class DefaultStatusListener implements StatusListener {

		protected DefaultStatusListener() {
		}

		@Override
		public void handleStatus(CommandStatus<?> status, BaseMailboxCommand command) {
			// A non-OK status other than NO_AUTH or BAD_SESSION calls removeAllCommands on the
			// command, while those two auth errors leave its queue untouched.
			if (!StatusUtils.statusOK(status)) {
				final boolean isAuthError = isAuthError(status);
				if (!isAuthError) {
					command.removeAllCommands();
				}
			}
		}

		private boolean isAuthError(CommandStatus<?> status) {
			return (status instanceof CommandStatus.NO_AUTH || status instanceof CommandStatus.BAD_SESSION);
		}
	}

}
