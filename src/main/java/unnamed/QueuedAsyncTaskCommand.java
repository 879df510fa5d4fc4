/*
 * Runs its async tasks one at a time on one single-thread executor shared by all instances, so
 * tasks run in submission order.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "QueuedAsyncTaskCmd", logLevel = Level.I)
public class QueuedAsyncTaskCommand extends AsyncTaskCommand {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public QueuedAsyncTaskCommand(CommandResult<?, ?> command) {
        super(command);
    }

    @Override
    protected <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        // When scheduling throws either exception, the task never runs, so none of its completion
        // callbacks fire.
        try {
            task.executeOnExecutor(executor, params);
        } catch (SecurityException | IllegalArgumentException ignored) {
            // the task could not be scheduled
        }
    }
}
