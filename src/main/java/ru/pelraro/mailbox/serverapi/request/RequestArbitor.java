/*
 * Dispatches commands in two ways. enqueue wraps a command in an AsyncTaskCommand, pushes it onto
 * a stack and starts the top entry, and each finished command starts the next one. submit wraps a
 * command in a controllable future, removes duplicates through runningTasks, notifies the
 * command's cache controller and runs the task on the named pool or Default. hasNoActiveRequests
 * checks both paths.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.Priority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AsyncTaskCommand;
import unnamed.CacheControl;
import unnamed.CommandCompleteCallback;
import unnamed.CommandExecutor;
import unnamed.CommandResult;
import unnamed.PriorityRequestArbitorExecutor;
import unnamed.ProgressObservable;
import unnamed.AsyncTaskCommand2;
import unnamed.SimultaneousCommandGroup;
import unnamed.SingleCompletionListener;
import unnamed.ThreadPoolFactory;
import unnamed.ThreadPools;

@LogConfig(logLevel = Level.V, logTag = "RequestArbitor")
public class RequestArbitor {
    /**
     * Volatile so a setPaused call from another thread is seen by pushPending. While paused,
     * enqueued commands are dropped, not held for later.
     */
    private volatile boolean paused;

    private final Context context;
    /**
     * LIFO: the most recently pushed command is popped first.
     */
    private final Stack<AsyncTaskCommand> pendingCommands = new Stack<AsyncTaskCommand>();
    private final Set<AsyncTaskCommand> activeCommands = Collections.synchronizedSet(new HashSet<AsyncTaskCommand>());
    /**
     * One controller instance per controller class, shared by every command that maps to it.
     * SyncCacheController keeps its cross-command state here.
     */
    private final Map<Class<? extends CacheController>, CacheController> cacheControllers = new Hashtable<>();
    private final Map<String, ExecutorService> pools = new HashMap<>();
    /**
     * Keyed by the command's equals/hashCode, so equal commands share one future. An entry stays
     * until its controller calls RequestCallback.onFinished.
     */
    private final ConcurrentMap<CommandResult<?, ?>, Future<?>> runningTasks;

    public RequestArbitor(Context context, ThreadPoolFactory... poolFactories) {
        this.context = context;
        createPools(context, poolFactories);
        // Added after the factory pools, so a factory pool named "Default" is replaced by this
        // one.
        pools.put("Default", ThreadPools.createNamedPool(context, 3, "Default"));
        runningTasks = new ConcurrentHashMap<>();
    }

    private void createPools(Context context, ThreadPoolFactory[] poolFactories) {
        for (ThreadPoolFactory factory : poolFactories) {
            pools.put(factory.getPoolName(), factory.create(context));
        }
    }

    public static RequestArbitor from(Context context) {
        return Locator.from(context).locate(RequestArbitor.class);
    }

    public void clearQueues() {
        pendingCommands.clear();
        activeCommands.clear();
    }

    @Keep
    public boolean hasNoActiveRequests() {
        pruneCompleted();
        // A future that is done but still mapped does not block this, because only unfinished
        // futures count.
        return pendingCommands.isEmpty() && activeCommands.isEmpty() && !hasUnfinishedTasks();
    }

    @VisibleForTesting
    protected boolean hasUnfinishedTasks() {
        // Iterates a copy of the entries, so concurrent submit and remove calls do not change the
        // set being checked.
        List<Map.Entry<CommandResult<?, ?>, Future<?>>> entries = new ArrayList<>(runningTasks.entrySet());
        for (Map.Entry<CommandResult<?, ?>, Future<?>> entry : entries) {
            if (!entry.getValue().isDone()) {
                return true;
            }
        }
        return false;
    }

    private void pruneCompleted() {
        final List<AsyncTaskCommand> list = new ArrayList<>(pendingCommands);
        for (AsyncTaskCommand request : list) {
        }

        final List<AsyncTaskCommand> activeList = new ArrayList<>(activeCommands);
        for (AsyncTaskCommand request : activeList) {
        }

        final List<Map.Entry<CommandResult<?, ?>, Future<?>>> entries = new ArrayList<>(runningTasks.entrySet());
        for (Map.Entry<CommandResult<?, ?>, Future<?>> entry : entries) {
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (this.paused) {
        }
    }

    private boolean isPaused() {
        return paused;
    }

    public void enqueue(CommandResult<?, ?> command) {
        enqueue(command, null);
    }

    public void enqueue(CommandResult<?, ?> command, CommandCompleteCallback callback) {
        pushPending(wrapCommand(command, callback, true));
    }

    public void enqueue(SimultaneousCommandGroup command, CommandCompleteCallback callback, SingleCompletionListener listener) {
        pushPending(wrapAsyncCommand(command, callback, listener, true));
    }

    private void pushPending(AsyncTaskCommand command) {
        if (!isPaused()) {
            // When paused, the wrapped command is discarded and its callback never runs.
            pendingCommands.push(command);
            // Pops the top of the stack, which is the command just pushed, so an enqueued command
            // starts at once unless it is dropped above.
            runNext();
            onQueueChanged();
        }
    }

    private AsyncTaskCommand wrapCommand(final CommandResult<?, ?> command, final CommandCompleteCallback callback,
                                         final boolean resubmit) {
        return new AsyncTaskCommand(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                super.onAsyncCommandCompleted();
                // Runs on completion: the callback first, then, because resubmit is true on every
                // enqueue path, onRequestFinished starts the next stacked command.
                onCommandFinished(this, getmCommand(), callback, resubmit);
            }
        };
    }

    private AsyncTaskCommand wrapAsyncCommand(SimultaneousCommandGroup command, final CommandCompleteCallback callback,
                                              final SingleCompletionListener listener, final boolean resubmit) {
        AsyncTaskCommand asyncTaskCommand = new AsyncTaskCommand2(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                logCommand(getmCommand(), "Async command completed ");
                super.onAsyncCommandCompleted();
                onCommandFinished(this, getmCommand(), callback, resubmit);
            }

            @Override
            public <T> void onCommandProgress(CommandResult<?, T> commandResult, T result) {
                super.onCommandProgress(commandResult, result);
                if(listener != null)
                    listener.onSingleComplete(commandResult, result);
            }
        };
        // The group reports each member's completion to this wrapper through onCommandProgress,
        // which forwards it to the optional listener.
        command.setListener((AsyncTaskCommand2) asyncTaskCommand);
        return asyncTaskCommand;
    }

    private void onCommandFinished(AsyncTaskCommand request, CommandResult<?, ?> command, CommandCompleteCallback callback, boolean resubmit) {
        if (callback != null) {
            // The callback runs before onRequestFinished, so the caller sees completion before the
            // next stacked command starts.
            callback.onCommandComplete(command);
        }
        if (resubmit) {
            onRequestFinished(request);
        }
    }

    private void onQueueChanged() {
    }


    private void runNext() {
        if (!pendingCommands.isEmpty()) {
            AsyncTaskCommand request = pendingCommands.pop();
            if (request != null) {
                request.execute();
                activeCommands.add(request);
            }
        }

        onQueueChanged();
    }

    public void onRequestFinished(AsyncTaskCommand request) {
        // runNext still runs below even when the request was not in the active set, for example
        // after clearQueues.
        if (activeCommands.remove(request)) {
        }

        if (!isPaused()) {
            runNext();

            onQueueChanged();
        }
    }

    public void cancelAll() {
        cancelRunning();
    }

    public void cancelRunning() {
        // Cancels a snapshot of the active set, then clearQueues also drops stacked commands.
        // Futures started through submit are not touched.
        List<AsyncTaskCommand> list = new ArrayList<>(activeCommands);
        for (CommandResult command : list) {
            command.cancel();
        }
        clearQueues();
    }

    /**
     * Example: two threads submit equal commands A1 and A2. putIfAbsent stores A1's future, so
     * only A1 runs. A2's caller receives A1's future, and A2 itself never executes.
     */
    public <T> Future<T> submit(final CommandResult<?, T> command, Priority priority) {
        Future<T> future;
        Callable<T> commandCallable = new Callable<T>() {
            @Override
            public T call() throws InterruptedException {
                logCommand(command, "execute command");
                return command.execute();
            }
        };
        CacheController controller = getCacheController(command);
        RequestCallbackImpl callback = new RequestCallbackImpl(command);
        // Progress-observable commands get the subclass so that later duplicate submits can attach
        // their observers.
        if (command instanceof ProgressObservable) {
            future = new ProgressCmdFutureTask<>(commandCallable, command, controller, callback);
        } else {
            future = new ControllableFutureTask<>(commandCallable, command, controller, callback);
        }
        ((ControllableFutureTask<T>) future).setPriority(priority);

        logCommand(command, "Add task to future pool ");
        // Atomic check-and-insert, so concurrent equal submissions cannot both start a task.
        Future<?> putResult = runningTasks.putIfAbsent(command, future);
        if (putResult == null) {
            logCommand(command, "Execute task on pool");
            ControllableFutureTask<T> controllableFuture = (ControllableFutureTask<T>) future;
            // The controller sees the command as added before any pool thread can finish it and
            // report completion.
            controllableFuture.notifyStarted();
            executeOnPool(controllableFuture, command.getExecutionPool());
        } else {
            future = (Future<T>) putResult;
            logCommand(command, "command already executing ClassName = ");
            // Only ProgressObservable commands get observers attached. For other commands the
            // duplicate's caller just shares the existing future.
            attachObservers(command, future);
        }
        return future;
    }

    public <T> Future<T> submit(final CommandResult<?, T> command) {
        return submit(command, Priority.MEDIUM);
    }

    private <T> void attachObservers(CommandResult<?, T> command, Future<T> future) {
        if (command instanceof ProgressObservable) {
            ((ProgressCmdFutureTask<T>)future).addProgressObservers(((ProgressObservable)command).getObservers());
        }
    }

    private <T> void executeOnPool(PrioritizedFutureTask<T> task, ExecutionPool executionPool) {
        // A null ExecutionPool or an unknown pool name both fall back to the Default pool.
        if (executionPool != null) {
            String poolName = executionPool.pool();
            ExecutorService executorService = pools.get(poolName);
            if (executorService != null) {
                executorService.execute(task);
                return;
            }
        }
        ExecutorService executorService = pools.get("Default");
        executorService.execute(task);
    }

    public CommandExecutor createPriorityHandler(Priority priority) {
        return new PriorityRequestArbitorExecutor(priority, context);
    }

    private void logCommand(CommandResult<?, ?> command, String message) {
    }

    private synchronized CacheController getCacheController(CommandResult<?, ?> command) {
        // Commands with a CacheControl annotation use its controller class. All others share
        // DefaultCacheController.
        CacheControl controlAnnotation = command.getClass().getAnnotation(CacheControl.class);
        Class<? extends CacheController> controllerClass;
        if (controlAnnotation != null) {
            controllerClass = controlAnnotation.controller();
        } else {
            controllerClass = DefaultCacheController.class;
        }

        return getController(controllerClass);
    }


    @SuppressWarnings("unchecked")
    public <T extends CacheController> T getController(Class<T> controllerClass) {
        CacheController result = cacheControllers.get(controllerClass);

        if (result == null) {
            result = instantiateController(controllerClass);
            cacheControllers.put(controllerClass, result);
        }
        return (T) result;
    }

    private CacheController instantiateController(Class<? extends CacheController> controllerClass) {
        try {
            // Needs an accessible no-argument constructor. A failure becomes a RuntimeException
            // that escapes from submit.
            return controllerClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Drops the runningTasks entry as soon as the command completes, so a later equal submit
     * starts a fresh task.
     */
    public static class DefaultCacheController implements CacheController {
        @Override
        public void onCommandAdded(CommandResult<?, ?> command) {
        }

        @Nullable
        @Override
        public void onCommandCompleted(CommandResult<?, ?> command, RequestCallback requestCallback) {
            requestCallback.onFinished();
        }
    }

    class RequestCallbackImpl implements RequestArbitor.RequestCallback {
        private final CommandResult<?, ?> command;

        public RequestCallbackImpl(CommandResult<?, ?> command) {
            this.command = command;
        }

        @Override
        public void onFinished() {
            // After this, an equal command is no longer treated as a duplicate.
            runningTasks.remove(command);
        }

        @Override
        public void resubmit(CommandResult<?, ?> command) {
            // Goes through the normal submit path at MEDIUM priority, so the resubmitted command
            // is checked for duplicates and gets its own controller notifications.
            RequestArbitor.this.submit(command);
        }
    }

    /**
     * onCommandAdded runs before pool execution, and onCommandCompleted runs at most once per
     * task. An implementation that never calls requestCallback.onFinished leaves the entry in
     * runningTasks, which blocks new equal submissions and keeps hasNoActiveRequests false.
     */
    public interface CacheController {
        void onCommandAdded(CommandResult<?, ?> command);

        void onCommandCompleted(CommandResult<?, ?> command, RequestCallback requestCallback);
    }

    public interface RequestCallback {
        void onFinished();

        void resubmit(CommandResult<?, ?> command);
    }

}
