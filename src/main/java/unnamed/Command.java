/*
 * Peeks each subcommand from a locked LinkedList, records it as current, runs it through
 * onExecuteCommand and then removes it, until the list is empty or cancel is called. Commands can
 * be added or removed from any thread, because every list access takes the list's lock. cancel
 * reaches the subcommand in flight through mCurrentCommand. If an executor is set before execution
 * starts, it decides where each subcommand runs.
 */
package unnamed;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A command that runs a queue of subcommands in order, one after the other, on the calling thread.
 * Subclasses add commands (before or while it runs) and look at each result in onExecuteCommand;
 * removing the queued commands ends the run. With an executor set, plain subcommands are submitted
 * to it and awaited, and subgroups are handed to it whole.
 */
@LogConfig(logLevel = Level.D, logTag = "Command")
public abstract class Command<P, R> extends CommandResult<P, R> {

    private static final Log LOG = Log.getLog(Command.class);

    /**
     * Guarded by its own lock; while a run is in progress, the head is normally the command now
     * running.
     */
    private final LinkedList<CommandResult<?, ?>> mCommands = new LinkedList<CommandResult<?, ?>>();
    private CommandResult<?, ?> mCurrentCommand;
    private CommandExecutor mExecutor;

    public Command() {
        this(null);
    }

    public Command(P params) {
        super(params);
    }

    public void setExecutor(CommandExecutor executor) {
        mExecutor = executor;
    }

    protected CommandExecutor getExecutor() {
        return mExecutor;
    }

    public void addCommand(CommandResult<?, ?> command) {
        synchronized (mCommands) {
            mCommands.addLast(command);
        }
    }

    public void addCommandAtFront(CommandResult<?, ?> command) {
        synchronized (mCommands) {
            mCommands.addFirst(command);
        }
    }

    public void removeCommand(CommandResult<?, ?> command) {
        synchronized (mCommands) {
            mCommands.remove(command);
        }
    }

    public void removeAllCommands() {
        synchronized (mCommands) {
            mCommands.clear();
        }
    }

    public boolean hasMoreCommands() {
        synchronized (mCommands) {
            return !mCommands.isEmpty();
        }
    }

    @Nullable
    private CommandResult<?, ?> nextCommand() {
        synchronized (mCommands) {
            // Peek, not poll: the command stays in the queue while it runs.
            return mCommands.peekFirst();
        }
    }

    /**
     * The subcommand that runs now, or ran last.
     */
    protected CommandResult<?, ?> getCurrentCommand() {
        return mCurrentCommand;
    }

    /**
     * Runs the queued commands in order until the queue is empty or the command is cancelled; the
     * result is what the subclass set meanwhile. A command stays at the head of the queue while it
     * runs and onExecuteCommand takes it off, so an override can leave it there to run it again.
     */
    @Override
    protected R onExecute() {
        CommandResult<?, ?> command;
        // Cancellation is checked only between subcommands; e.g. with [A, B, C] and cancel called
        // during B, B itself is cancelled and C never starts.
        while (!isCancelled() && (command = nextCommand()) != null) {
            mCurrentCommand = command;
            onExecuteCommand(command);
        }
        return getResult();
    }

    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = executeSingleCommand(command);
        // Removes by equals, first match. A command added at the front while this one ran now
        // heads the queue and runs next: with [A, B] and X added during A, the queue is [X, B]
        // after A.
        removeCommand(command);
        return result;
    }

    /**
     * Runs one subcommand and returns its result: directly without an executor, else through it.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T executeSingleCommand(CommandResult<?, T> command) {
        // Read once into a local, so a concurrent setExecutor can't switch paths partway through
        // the call.
        CommandExecutor executor = mExecutor;
        if (executor == null) {
            return command.execute();
        }
        if (command instanceof Command) {
            // A subgroup goes to the executor whole instead of being submitted, and its result is
            // cast unchecked to T.
            return (T) executor.executeComposite((Command<?, ?>) command);
        }
        // Blocks the running thread until the submitted subcommand finishes.
        return getResultFromFuture(executor.submit(command));
    }

    @Nullable
    protected <T> T getResultFromFuture(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            LOG.e("Interrupted while waiting for a command", e);
        } catch (ExecutionException e) {
            LOG.e("Command failed", e);
        } catch (CancellationException e) {
            LOG.d("Command cancelled");
        }
        // A null here stands for interruption, failure or cancellation alike, and also for a
        // subcommand that itself returned null.
        return null;
    }

    /**
     * Cancels this command and the subcommand running now; the queued ones are not started.
     */
    @Override
    public void cancel() {
        // Cancels itself first so the loop stops before the next subcommand, then the current one.
        // mCurrentCommand may hold a subcommand that already finished, and that one receives
        // cancel too.
        super.cancel();
        CommandResult<?, ?> current = mCurrentCommand;
        if (current != null) {
            current.cancel();
        }
    }
}
