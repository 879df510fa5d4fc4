/*
 * Runs the wrapped command on an Android AsyncTask and relays each finished nested command back as
 * task progress. onExecute marks the command as running, creates a CommandAsyncTask and hands it
 * the wrapped command through executeAsyncTask. The worker thread calls onSingleComplete, which
 * pushes the command and its result through publishProgress so that onCommandProgress runs on the
 * AsyncTask progress thread. Both normal completion and cancellation end in
 * onAsyncCommandCompleted.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Runs the wrapped {@link CommandResult} in a separate {@link AsyncTask} and reports
 * completed nested commands as task progress.
 */
public class AsyncTaskCommand2 extends AsyncTaskCommand implements SingleCompletionListener {

    /**
     * Assigned in onExecute; onSingleComplete dereferences it, so nested completions must not be
     * reported before onExecute has run.
     */
    private CommandAsyncTask asyncTask;

    public AsyncTaskCommand2(CommandResult<?, ?> command) {
        super(command);
    }

    @Override
    protected AppsFlyerParams onExecute() {
        setAsyncCmdRunning(true);
        asyncTask = new CommandAsyncTask();
        executeAsyncTask(asyncTask, getmCommand());
        // Returns null because the real outcome arrives later through the task's completion
        // callbacks.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class CommandAsyncTask extends AsyncTask<CommandResult, Object, Void> {
        private CommandAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(CommandResult... params) {
            return runCommands(params);
        }

        protected Void runCommands(CommandResult... commands) {
            for (CommandResult command : commands) {
                command.execute();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Values are published by onSingleComplete in the order command, result, so index 0 is
            // the command and index 1 its result.
            onCommandProgress((CommandResult) values[0], values[1]);
        }

        @Override
        protected void onCancelled() {
            // intentionally does nothing
        }

        protected void onPostExecuteComplete(Void aVoid) {
            super.onPostExecute(aVoid);
            onAsyncCommandCompleted();
        }

        /**
         * Reports completion first, then lets the base class run, whose default ends in the empty
         * no-argument onCancelled above.
         */
        protected void onCancelledComplete(Void aVoid) {
            onAsyncCommandCompleted();
            super.onCancelled(aVoid);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPostExecuteComplete(result);
        }

        @Override
        protected void onCancelled(Void result) {
            onCancelledComplete(result);
        }

        public void publishCommandProgress(Object... values) {
            publishProgress(values);
        }
    }

    /**
     * Empty hook; subclasses override it to react to each nested command's result as it is
     * published.
     */
    public <T> void onCommandProgress(CommandResult<?, T> command, T result) {
    }

    /**
     * Forwards the pair through publishProgress so that onCommandProgress is delivered via
     * onProgressUpdate rather than on the worker thread.
     */
    @Override
    public <T> void onSingleComplete(CommandResult<?, T> command, T result) {
        asyncTask.publishCommandProgress(command, result);
    }
}
