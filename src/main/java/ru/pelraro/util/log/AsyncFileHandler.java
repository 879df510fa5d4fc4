/*
 * Buffers log events and writes them to FileLogger on one background thread shared by every
 * instance. send posts each Event to this instance's LogEventsHandler; the worker adds it to a
 * list and flushes the whole list once the summed event sizes reach 4 KB. commitBlocking posts a
 * FORCE_FLUSH carrying a CountDownLatch and waits for the worker to drain the buffer. Messages run
 * in posting order on the single looper, so a flush covers every event sent earlier from the same
 * handler.
 */
package ru.pelraro.util.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.FileLogger;

@LogConfig(logLevel = Level.D, logTag = "AsyncFileHandler")
public class AsyncFileHandler extends EventLogHandler {
    public static final int TIMEOUT_IN_SECONDS = 3;
    /**
     * Started in the static initializer so that its looper exists before any constructor asks for
     * it.
     */
    private static final HandlerThread sHandlerThread = new HandlerThread("File logging thread");

    static {
        sHandlerThread.start();
    }

    /**
     * Atomic, so a value stored from any thread is read with its latest setting. The defaults are
     * 20 files of 100,000 bytes.
     */
    private static final AtomicInteger sMaxFileLogCount = new AtomicInteger(20);
    private static final AtomicInteger sFileLogSizeLimitInBytes = new AtomicInteger(100 * 1000);

    private final int mLevel;
    private final Handler mWorkerHandler;

    public AsyncFileHandler(int level, String name) {
        super(name);
        mLevel = level;
        // Each instance gets its own buffer and size counter, but all instances share the one
        // worker thread.
        mWorkerHandler = new LogEventsHandler(sHandlerThread.getLooper());
    }

    @Override
    protected void send(Event event) {
        Message msg = mWorkerHandler.obtainMessage(MsgIdentifier.LOG_EVENT.ordinal(), event);
        mWorkerHandler.sendMessage(msg);
    }

    @Override
    public void commitBlocking() {
        // Flushes whenever file logging is on at all, so the error just logged reaches the file.
        if (enableSendLog(Level.E)) {
            forceFlush();
        }
    }

    /**
     * Метод установки количества файлов логов
     */
    public static void setMaxFileCount(int maxFileCount) {
        sMaxFileLogCount.getAndSet(maxFileCount);
    }

    /**
     * Метод установки лимита размера файла логов
     */
    public static void setFileLogSizeLimitInBytes(int fileLogSize) {
        sFileLogSizeLimitInBytes.getAndSet(fileLogSize);
    }

    /**
     * Метод получения лимита размера файла логов
     */
    public static int getFileSizeLimitInBytes() {
        return sFileLogSizeLimitInBytes.get();
    }

    /**
     * Метод получения максимального количества файлов логов
     */
    public static int getMaxFileLogCount() {
        return sMaxFileLogCount.get();
    }

    /**
     * Waits at most TIMEOUT_IN_SECONDS. On timeout it returns without error, and the flush still
     * runs later on the worker. An interrupt while waiting is rethrown as a RuntimeException.
     */
    private CountDownLatch forceFlush() {
        final CountDownLatch latch = new CountDownLatch(1);
        Message msg = mWorkerHandler.obtainMessage(MsgIdentifier.FORCE_FLUSH.ordinal(), latch);
        mWorkerHandler.sendMessage(msg);
        try {
            latch.await(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException("Exception when call await. Cause :" + e);
        }
        return latch;
    }

    /**
     * The stricter of the global file level and this handler's level wins. With global 2 (D) and
     * own 4 (W), the threshold is 4, so d is dropped while w and e are sent.
     */
    @Override
    protected boolean enableSendLog(Level level) {
        return Math.max(Log.getFileLogLevel(), mLevel) <= level.getValue();
    }

    /**
     * msg.what carries the constant's ordinal and get maps it back, so sender and worker agree as
     * long as both use this enum.
     */
    enum MsgIdentifier {
        LOG_EVENT {
            @Override
            public void doAction(Message msg, List<Event> storage, LogEventsHandler.Size size) {
                Event event = (Event) msg.obj;
                storage.add(event);
                // Example: events of 1,500, 1,500 and 1,200 bytes total 4,200, which is at least
                // 4,096, so the third add flushes all three and resets the count to 0.
                size.mValue += event.getSizeInBytes();
                if (size.mValue >= BUFFER_SIZE) {
                    flushImmediately(storage, size);
                }
            }
        },
        FORCE_FLUSH {
            @Override
            public void doAction(Message msg, List<Event> storage, LogEventsHandler.Size size) {
                // Flushes before counting down, so a waiting commitBlocking resumes only after the
                // buffered events have reached FileLogger.
                flushImmediately(storage, size);
                CountDownLatch lock = (CountDownLatch) msg.obj;
                if (lock != null) {
                    lock.countDown();
                } else {
                    throw new UnsupportedOperationException("latch can't be null, please setup latch when usage FORCE_FLUSH identifier");
                }
            }
        };
        private static final long BUFFER_SIZE = 4 * 1024; /* 4 K */

        private static void flushImmediately(List<Event> storage, LogEventsHandler.Size size) {
            for (Event event : storage) {
                FileLogger.instance().log(event);
            }
            storage.clear();
            size.mValue = 0;
        }

        /**
         * Rejects codes outside the enum's range with IllegalArgumentException, which is thrown on
         * the worker thread.
         */
        public static MsgIdentifier get(int where) {
            if (where < 0 || where >= values().length) {
                throw new IllegalArgumentException("identifier for what :" + where + " not found");
            }
            return values()[where];
        }

        public abstract void doAction(Message msg, List<Event> storage, LogEventsHandler.Size size);


    }

    static class LogEventsHandler extends Handler {
        private final List<Event> mEvents = new ArrayList<Event>();
        private final Size mTotalStorageSizeInBytes = new Size();

        LogEventsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MsgIdentifier identifier = MsgIdentifier.get(msg.what);
            identifier.doAction(msg, mEvents, mTotalStorageSizeInBytes);
        }

        /**
         * A mutable holder, so the enum's static flushImmediately can reset the running total that
         * the handler owns.
         */
        static final class Size {
            private int mValue;

            private Size() {
            }
        }
    }

}
