/*
 * Base for steps that run one command with an Android Context at hand. The command is both the
 * params and the single added step, and each step's result is copied as the request's own.
 */
package unnamed;

import android.content.Context;

/**
 * Runs one command as a group step; the request's result is the command's result.
 */
public abstract class CommandRequest<C extends CommandResult<?, ?>> extends Command<C, Object> {

    private final Context mContext;

    public CommandRequest(Context context, C command) {
        super(command);
        mContext = context;
        addCommand(command);
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        setResult(result);
        return result;
    }
}
