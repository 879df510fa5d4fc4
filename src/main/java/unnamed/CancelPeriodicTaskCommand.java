/*
 * A command whose execution passes the tag from its Params to a new JobDispatcher and reports
 * success.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.JobDispatcher;

/**
 * Cancels the scheduled job with the given tag.
 */
public class CancelPeriodicTaskCommand extends CommandResult<CancelPeriodicTaskCommand.Params, Boolean> {

    public static class Params {

        private final String mTag;

        public Params(String tag) {
            mTag = tag;
        }
    }

    private final Context mContext;

    public CancelPeriodicTaskCommand(Context context, Params params) {
        super(params);
        // Keeps the application context, so a queued command doesn't hold an Activity alive.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean onExecute() {
        new JobDispatcher(mContext).cancelTask(getParams().mTag);
        // Always TRUE; the outcome of cancelTask is not consulted.
        return Boolean.TRUE;
    }
}
