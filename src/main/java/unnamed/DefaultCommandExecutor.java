/*
 * Offers two execution paths. executeComposite runs a command synchronously and returns its raw
 * result. submit wraps a CommandResult in a Callable on a thread pool and returns a Future for its
 * typed result.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs submitted commands on threads of its own, one thread per running command; composite
 * commands run on the calling thread.
 */
public class DefaultCommandExecutor implements CommandExecutor {

    /**
     * A cached pool reuses idle threads and creates new ones whenever all are busy, so the number
     * of threads is not bounded.
     */
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    @Override
    public Object executeComposite(Command<?, ?> command) {
        return command.execute();
    }

    @Override
    public <T> Future<T> submit(final CommandResult<?, T> command) {
        return mPool.submit(new Callable<T>() {
            @Override
            public T call() {
                return command.execute();
            }
        });
    }
}
