/*
 * Runs a set of commands in parallel, waits for all of them, and produces a map from each command
 * to its result. Each command is wrapped and submitted through a shared static executor. The
 * wrapper either runs a command group directly or submits the command again and blocks on its
 * Future, then reports through completeCommand. A latch sized to the number of commands is counted
 * down once per command, on completion, on cancellation, or when submission is skipped because the
 * group is already cancelled. Code that takes both the group lock and a wrapper lock takes the
 * group's first.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Use to execute multiple commands simultaneously on separate threads.
 */
@LogConfig(
    logLevel = Level.W,
    logTag = "SimultaneousCommandGroup"
)
public class SimultaneousCommandGroup extends Command {

    private final static Log log = Log.getLog(SimultaneousCommandGroup.class);
    /**
     * Because this field is static, replacing it affects every group, including wrappers already
     * running that submit their inner command later.
     */
    private static volatile CommandExecutor executor = new DefaultCommandExecutor();

    private SingleCompletionListener listener;
    /**
     * A wrapper's cancel() throws unless this is true, so members can only be cancelled through
     * the group's cancel().
     */
    private final AtomicBoolean cancelGate = new AtomicBoolean(false);
    private final Map<CommandResult<?,?>, ResultHolder> results;
    private final CountDownLatch completionLatch;

    @NotNull
    @Override
    public Object getResult() {
        // Returns getResults() rather than the raw result, so callers always get a map, which is
        // empty before execution.
        return getResults();
    }

    @Override
    protected Object onExecute() {
        return executeCommands();
    }

    public SimultaneousCommandGroup(CommandResult<?,?>... commandGroup) {
        super(null);
        this.results = new HashMap<CommandResult<?,?>, ResultHolder>();
        for (CommandResult<?,?> cmd : commandGroup) {
            this.results.put(cmd, new ResultHolder(new CommandStatus.NOT_COMPLETED()));
        }
        // The latch is sized from the map, not the array, so passing the same command twice waits
        // for only one completion.
        this.completionLatch = new CountDownLatch(results.size());
    }

    /**
     * Replaces the executor used by all groups to run their commands.
     */
    public static void setDefaultExecutor(CommandExecutor executor) {
        SimultaneousCommandGroup.executor = executor;
    }

    @SuppressWarnings("unchecked")
    protected Map<CommandResult<?,?>, Object> executeCommands() {
        // copy the commands so they can be submitted outside the lock
        Set<CommandResult<?,?>> commands = new HashSet<CommandResult<?,?>>();
        synchronized (this) {
            commands.addAll(results.keySet());
        }
        for (CommandResult<?,?> command : commands) {
            submitCommand(command);
        }
        try {
            // Blocks until every command has completed, been cancelled, or been skipped.
            completionLatch.await();
        } catch (InterruptedException e) {
            // On interrupt the wait ends early, and entries that have not finished keep
            // NOT_COMPLETED in the returned map.
            log.e(e.getMessage(), e);
        }
        return collectResults();
    }

    protected void submitCommand(CommandResult<?,?> command) {
        synchronized (this) {
            // Counting down here keeps the latch from waiting on a command that will never run;
            // its holder keeps NOT_COMPLETED.
            if (isCancelled()) {
                completionLatch.countDown();
            } else {
                SimultaneousCommandWrapper<?, ?> wrapper = new SimultaneousCommandWrapper(command);
                // Stores the wrapper so that cancel() can reach it.
                results.get(command).setCommand(wrapper);
                executor.submit(wrapper);
            }
        }
    }

    private Map<CommandResult<?,?>, Object> collectResults() {
        Map<CommandResult<?,?>, Object> collectedResults = new HashMap<CommandResult<?, ?>, Object>();
        synchronized (this) {
            for (Map.Entry<CommandResult<?, ?>, ResultHolder> entry : results.entrySet()) {
                collectedResults.put(entry.getKey(), entry.getValue().result);
            }
            return collectedResults;
        }
    }

    private <T> void completeCommand(CommandResult<?,T> command, T result) {
        synchronized (this) {
            // If the group is cancelled, the holder gets CANCELLED, but the listener still
            // receives the raw result.
            this.results.get(command).setResult(isCancelled() ? new CommandStatus.CANCELLED() : result);
            completionLatch.countDown();
            if (listener != null) {
                listener.onSingleComplete(command, result);
            }
        }
    }

    public void setListener(SingleCompletionListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    @Override
    public void cancel() {
        synchronized (this) {
            super.cancel();
            // Only submitted commands have a wrapper set, so commands that were skipped are not
            // cancelled here.
            for (ResultHolder holder : results.values()) {
                if (holder.command != null) {
                    runWithCancelGate(holder.command);
                }
            }
        }
    }

    // the open gate tells the wrapper's cancel() that it is called by the group
    private void runWithCancelGate(SimultaneousCommandWrapper<?,?> command) {
        try {
            // Throws if the gate is already open instead of nesting a second cancel.
            if (!cancelGate.compareAndSet(false, true)) {
                throw new IllegalStateException("Cancel gate not released");
            }
            command.cancelIfActive();
        } finally {
            if (!cancelGate.compareAndSet(true, false)) {
                log.w("Cancel gate already has been released");
            }
        }
    }

    /**
     * @return Key is a command, value is result of command execution
     */
    @NotNull
    public synchronized Map<CommandResult<?,?>, Object> getResults() {
        //noinspection unchecked
        Map<CommandResult<?,?>, Object> results = (Map<CommandResult<?,?>, Object>) super.getResult();
        return results == null ? Collections.<CommandResult<?,?>, Object>emptyMap() : Collections.unmodifiableMap(results);
    }

    /**
     * Pairs a command's current result with its wrapper, if it has one. After construction, both
     * are read and written under the group's lock.
     */
    static class ResultHolder {
        private SimultaneousCommandWrapper<?,?> command;
        private Object result;

        ResultHolder(Object result) {
            setResult(result);
        }

        void setResult(Object result) {
            this.result = result;
        }

        void setCommand(SimultaneousCommandWrapper<?,?> command) {
            this.command = command;
        }

        @Override
        public String toString() {
            return String.valueOf(result);
        }
    }

    /**
     * Runs one group member on an executor thread and reports its result to the enclosing group at
     * most once.
     */
    @ExecutionPool(pool="SIMULTANEOUS_CMD")
    class SimultaneousCommandWrapper<P, V> extends CommandResult<CommandResult<P,V>,V> {

        private Future<V> future;
        /**
         * Set when onDone reports, so a later cancel() does not report a second time.
         */
        private boolean completed;

        SimultaneousCommandWrapper(@NotNull CommandResult<P,V> command) {
            super(command);
        }

        @Override
        protected V onExecute() {
            CommandResult<P,V> command = getParams();
            V result;
            // A command group runs directly on this thread. Any other command is submitted again,
            // and this thread blocks on its Future.
            if (command instanceof CommandGroup) {
                result = command.execute();
            } else {
                try {
                    Future<V> future = SimultaneousCommandGroup.executor.submit(command);
                    synchronized (this) {
                        // Kept while waiting so that cancel() can interrupt the running command
                        // through it.
                        this.future = future;
                    }
                    result = future.get();
                    synchronized (this) {
                        this.future = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    result = null;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    result = null;
                } catch (CancellationException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onDone() {
            // Takes the group lock first, then the wrapper lock. This is the same order the
            // group's cancel() uses, which avoids a lock-order deadlock between them.
            synchronized (SimultaneousCommandGroup.this) {
                synchronized (this) {
                    if (!isCancelled()) {
                        completed = true;
                        reportCompletion();
                    }
                }
            }
        }

        @Override
        public void cancel() {
            if (!cancelGate.get()) {
                throw new IllegalStateException("You should cancel this command via doCancel() method call");
            }
            synchronized (this) {
                // Skipped if onDone already reported, so each command counts the latch down at
                // most once.
                if (!isCancelled() && !completed) {
                    super.cancel();
                    if (future != null) {
                        // Interrupts the thread running the inner command; the wrapper's own get()
                        // then ends with a CancellationException.
                        future.cancel(true);
                    }
                    getParams().cancel();
                    reportCompletion();
                }
            }
        }

        private void reportCompletion() {
            // Reports under the wrapped command, which is the key the constructor put in the map.
            SimultaneousCommandGroup.this.completeCommand(getParams(), super.getResult());
        }

        private void cancelIfActive() {
            synchronized (this) {
                if (!isCancelled()) {
                    cancel();
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Identity equality keeps two wrappers of equal commands distinct.
            return this == o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }
}
