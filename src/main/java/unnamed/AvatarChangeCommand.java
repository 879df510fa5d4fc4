/*
 * Wraps an avatar change in a chain of mailbox commands. The constructor adds a single
 * ChangeAvatarCommand. When that command finishes with an OK status, the chain adds an account
 * refresh for the current login and an image upload of the same file path. When it ends in an
 * ERROR whose error data is a DetailErrorCode, that code is stored for callers to read through
 * getErrorCode.
 */
package unnamed;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class AvatarChangeCommand extends BaseMailboxCommand {

    /**
     * Stays null unless the avatar command returns an ERROR carrying a DetailErrorCode; any other
     * failure leaves it unset.
     */
    private ChangeAvatarCommand.DetailErrorCode errorCode;

    public AvatarChangeCommand(Context context, MailboxContext mcontext, String filePath, ProgressObserver<ChangeAvatarCommand.Progress> progressObserver) {
        super(context, mcontext);
        addCommand(new ChangeAvatarCommand(context, new ChangeAvatarCommand.Params(mcontext, filePath), progressObserver));
    }

    public ChangeAvatarCommand.DetailErrorCode getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(ChangeAvatarCommand.DetailErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // A null result skips both branches, so no follow-up commands are added and no error code
        // is recorded.
        if (cmd instanceof ChangeAvatarCommand && result != null) {
            if (StatusUtils.statusOK(result)) {
                addCommand(new RefreshAccountCommand(this.mContext, new RefreshAccountCommand.RefreshParams(getMailboxContext().getProfile().getLogin())));
                ChangeAvatarCommand.Params params = ((ChangeAvatarCommand) cmd).getParams();
                addCommand(new UploadImageCommand(params.getFilePath()));
            } else if (result instanceof CommandStatus.ERROR) {
                CommandStatus.ERROR error = (CommandStatus.ERROR) result;
                if (error.getErrorData() instanceof ChangeAvatarCommand.DetailErrorCode) {
                    setErrorCode((ChangeAvatarCommand.DetailErrorCode) error.getErrorData());
                }
            }
        }
        return result;
    }
}
