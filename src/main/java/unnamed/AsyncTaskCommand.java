/*
 * Wraps another command so it runs on a background AsyncTask instead of the caller's thread.
 * onExecute marks the wrapper running, hands the wrapped command to an AsyncTaskRunner on a shared
 * fixed pool, and returns null at once. The wrapped command's execute happens later on a pool
 * thread. When the task finishes or is cancelled, onAsyncCommandCompleted runs on the main thread
 * as a hook for subclasses. onDone clears the running flag.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AsyncTaskCmd", logLevel = Level.I)
public class AsyncTaskCommand extends CommandResult<Void, AppsFlyerParams> {

    private static final short ASYNC_TASK_POOL_SIZE = 100;
    private static final Log LOG = Log.getLog(AsyncTaskCommand.class);
    /**
     * Shared by every instance in the process, so at most 100 wrapped commands run at once;
     * further tasks wait in the executor's queue.
     */
    private static final ExecutorService ASYNC_TASK_POOL = Executors.newFixedThreadPool(ASYNC_TASK_POOL_SIZE);

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class AsyncTaskRunner extends AsyncTask<CommandResult, Void, Void> {

        private AsyncTaskRunner() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs the given commands one after another on the background thread; onExecute passes a
         * single command, so this is one execute call.
         */
        protected Void executeCommands(CommandResult... params) {
            for (CommandResult param : params) {
                param.execute();
            }
            return null;
        }

        @Override
        protected Void doInBackground(CommandResult... params) {
            return executeCommands(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onTaskFinished(aVoid);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            onTaskCancelled(aVoid);
        }

        /**
         * Here super.onPostExecute runs before the completion hook, while in onTaskCancelled the
         * hook runs before super.onCancelled.
         */
        protected void onTaskFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            onAsyncCommandCompleted();
        }

        protected void onTaskCancelled(Void aVoid) {
            onAsyncCommandCompleted();
            super.onCancelled(aVoid);
        }

        /**
         * Reached through super.onCancelled(aVoid) in onTaskCancelled, so a cancellation both runs
         * the completion hook and writes this log line.
         */
        @Override
        protected void onCancelled() {
            LOG.d("AsyncTaskCmd canceled background task...");
        }

    }

    private final CommandResult mCommand;
    private boolean mRunning;

    public AsyncTaskCommand(CommandResult<?, ?> mCommand) {
        super(null);
        this.mCommand = mCommand;
    }

    public boolean isAsyncCmdRunning() {
        return mRunning;
    }

    protected void setAsyncCmdRunning(boolean running) {
        this.mRunning = running;
    }

    @Override
    protected AppsFlyerParams onExecute() {
        mRunning = true;
        executeAsyncTask(new AsyncTaskRunner(), mCommand);
        return null;
    }

    /**
     * SecurityException and IllegalArgumentException from scheduling are printed and swallowed,
     * while other exceptions, such as IllegalStateException for a task that was already run, reach
     * the caller.
     */
    protected <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        try {
            asyncTask.executeOnExecutor(ASYNC_TASK_POOL, params);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    protected void onAsyncCommandCompleted() {
    }

    @Override
    protected void onDone() {
        mRunning = false;
    }

    public CommandResult getmCommand() {
        return mCommand;
    }

    /**
     * Cancels the wrapper and then the wrapped command; the AsyncTask is not kept in a field, so
     * it is not cancelled here.
     */
    @Override
    public void cancel() {
        super.cancel();
        mCommand.cancel();
    }

    @Override
    public String toString() {
        return "Async " + mCommand;
    }

    @Override
    public int hashCode() {
        return superHashCode();
    }

    /**
     * Identity equality, together with the hash from superHashCode, keeps two wrappers around the
     * same command distinct in any collection lookup.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }
}
