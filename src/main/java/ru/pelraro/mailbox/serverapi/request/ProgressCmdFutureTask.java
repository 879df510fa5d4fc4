/*
 * Task used for commands that implement ProgressObservable. When an equal command is submitted
 * while one is already running, the new caller's observers are moved onto the running command
 * through this task.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.List;
import java.util.concurrent.Callable;

import unnamed.CommandResult;
import unnamed.ProgressObservable;
import unnamed.ProgressObserver;

class ProgressCmdFutureTask<T> extends ControllableFutureTask<T>{

    public ProgressCmdFutureTask(Callable<T> callable, CommandResult<?, T> command, RequestArbitor.CacheController controller, RequestArbitor.RequestCallback api) {
        super(callable, command, controller, api);
    }

    /**
     * Casts getCommand to ProgressObservable. RequestArbitor builds this type only for such
     * commands, so the cast holds there.
     */
    void addProgressObservers(List<ProgressObserver<?>> observer) {
        for (ProgressObserver<?> progressObserver : observer) {
            ((ProgressObservable)getCommand()).addObserver(progressObserver);
        }
    }

}
