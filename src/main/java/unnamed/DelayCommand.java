/*
 * A cancellable sleep. onExecute blocks on a one-count latch for the delay given as the command's
 * params, and cancel releases the latch early. The result is chosen afterwards from the cancelled
 * flag, not from whether the wait timed out.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Waits for the given time, or until it is cancelled: OK when the time ran out, CANCELLED when it
 * was cancelled first.
 */
public class DelayCommand extends CommandResult<Long, CommandStatus<?>> {

    private final CountDownLatch mCancelLatch = new CountDownLatch(1);

    public DelayCommand(long delayMillis) {
        super(delayMillis);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        try {
            // await returns true if counted down and false on timeout; that return value is
            // ignored, and isCancelled decides the result.
            mCancelLatch.await(getParams(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. An interrupted wait without a cancel still yields OK.
            Thread.currentThread().interrupt();
        }
        return isCancelled() ? new CommandStatus.CANCELLED<Void>() : new CommandStatus.OK<Void>();
    }

    @Override
    public void cancel() {
        // super.cancel runs before the countdown, so whatever it records is in place before the
        // waiting thread wakes.
        super.cancel();
        mCancelLatch.countDown();
    }

    /**
     * Every delay is its own, even with the same time.
     */
    @Override
    public boolean equals(Object o) {
        // Identity equality means two delays of the same length are never equal.
        return this == o;
    }

    @Override
    public int hashCode() {
        return superHashCode();
    }
}
