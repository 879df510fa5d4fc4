package ru.pelraro.util.log;

@LogConfig(logLevel = Level.D,
        logTag = "MailExceptionHandler")
public class MailExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public MailExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        mDefaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A fresh Log is fetched for each crash, so the levels follow DBG_ALL as it stands at crash
        // time.
        Log log = Log.getLog(MailExceptionHandler.class);
        log.e("exception : ", ex);
        // Flushes pending output before the default handler runs, because that handler usually
        // ends the process and queued lines would be lost.
        log.commitBlocking();
        // Assumes a non-null handler. A null one passed to the constructor would throw here after
        // the crash has been logged.
        mDefaultHandler.uncaughtException(thread, ex);
    }
}
