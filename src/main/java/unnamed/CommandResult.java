/*
 * Holds a command's params, its result and a cancel flag. execute() runs the subclass hook, stores
 * its value, then calls onDone(), which may replace that value, and returns whatever is stored at
 * the end.
 */
package unnamed;

import ru.pelraro.mailbox.cmd.ExecutionPool;

/**
 * A unit of work with parameters and a result. execute() runs onExecute() on the calling thread,
 * keeps what it returns as the result and calls onDone(). Two commands are equal when they are of
 * one class with equal parameters, so the arbitor can share one run between them; a command
 * without parameters is equal only to itself.
 */
public abstract class CommandResult<P, R> implements Cancellable {

    private final P mParams;
    private R mResult;
    /**
     * Volatile so that a cancel() from another thread is seen by isCancelled(); in the code here
     * the flag is only read back.
     */
    private volatile boolean mCancelled;

    public CommandResult(P params) {
        mParams = params;
    }

    public R execute() {
        R result = onExecute();
        setResult(result);
        onDone();
        // Reads the stored value back instead of returning result, so a setResult made in onDone
        // wins.
        return getResult();
    }

    protected abstract R onExecute();

    protected void onDone() {
    }

    public P getParams() {
        return mParams;
    }

    public synchronized R getResult() {
        return mResult;
    }

    protected synchronized void setResult(R result) {
        mResult = result;
    }

    @Override
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * The pool the command asks to run in, from its ExecutionPool annotation; null for the default.
     */
    public ExecutionPool getExecutionPool() {
        return getClass().getAnnotation(ExecutionPool.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommandResult<?, ?> that = (CommandResult<?, ?>) o;
        // Null params never match, not even another command of the same class with null params;
        // only the identity check above matches such a command.
        return mParams != null && mParams.equals(that.mParams);
    }

    @Override
    public int hashCode() {
        // Mixing in the class hash keeps commands of different classes with equal params apart;
        // null params fall back to the identity hash to agree with equals.
        return mParams != null ? 31 * getClass().hashCode() + mParams.hashCode() : super.hashCode();
    }

    /**
     * The identity hash code, for subclasses that compare by identity.
     */
    protected final int superHashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{params=" + mParams + "}";
    }
}
