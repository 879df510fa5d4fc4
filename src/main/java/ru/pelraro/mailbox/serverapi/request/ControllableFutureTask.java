/*
 * Future task that ties one command to the cache controller chosen for it. notifyStarted reports
 * the command to the controller before the task goes to a pool. Completion is reported from done()
 * or get(), whichever comes first. notifyFinished then nulls the controller, so the controller
 * hears of each task's completion at most once. Start and finish times are plain fields for
 * callers to set and read.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.Nullable;

import unnamed.CommandResult;

public class ControllableFutureTask<T> extends PrioritizedFutureTask<T> {
    private final RequestArbitor.RequestCallback mApi;
    private final CommandResult<?, T> mCommand;
    private long mStartTime = 0;
    private long mFinishTime = 0;
    /**
     * Becomes null after the first completion report, which makes later notifyFinished calls
     * no-ops.
     */
    @Nullable
    private RequestArbitor.CacheController mController;

    public ControllableFutureTask(Callable<T> callable, CommandResult<?, T> command, RequestArbitor.CacheController controller, RequestArbitor.RequestCallback api) {
        super(callable);
        mCommand = command;
        mController = controller;
        mApi = api;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
             // The finally block reports completion even if get throws, for example on
             // cancellation or an exception from the callable.
             return super.get();
        } finally {
            notifyFinished();
        }
    }

    @Override
    protected void done() {
        // FutureTask calls done after normal completion, an exception or cancellation, so every
        // outcome reaches the controller.
        super.done();
        notifyFinished();
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setFinishTime(long finishTime) {
        mFinishTime = finishTime;
    }

    public CommandResult<?, T> getCommand() {
        return mCommand;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getFinishTime() {
        return mFinishTime;
    }

    public synchronized void notifyStarted() {
        RequestArbitor.CacheController controller = mController;
        if (controller != null) {
            controller.onCommandAdded(mCommand);
        }
    }

    /**
     * Synchronized with the field reset, so when done and get race on different threads,
     * onCommandCompleted still runs only once.
     */
    private synchronized void notifyFinished() {
        RequestArbitor.CacheController controller = mController;
        if (controller != null) {
            controller.onCommandCompleted(mCommand, mApi);
            mController = null;
        }
    }
}
