/*
 * Gives out per-class logger objects that pass each message to three handlers: an adb handler, an
 * asynchronous file handler and an HTTP handler, all built with the same tag. The static methods
 * hold process-wide settings: the debug-all switch, a file log level, and HTTP handler enabling
 * and configuration. They also pass file-log directory setup and upload requests to the FileLogger
 * singleton, which starts SendLogsService with an intent. getLog reads the class's LogConfig
 * annotation and the debug-all switch when it is called, so a Log built before setDebugAll changes
 * keeps the levels it was created with.
 */
package ru.pelraro.util.log;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import ru.pelraro.util.log.logger.FileLogger;
import ru.pelraro.util.log.logger.SendLogsService;

public class Log {

    static final String DBG_TAG_DEFAULT = "MailApplication";
    private final LogHandler[] mHandlers;
    /**
     * Only getLog reads this, so changing it affects Log objects created afterwards and leaves
     * existing ones as they are.
     */
    private static boolean DBG_ALL = true;

    /**
     * Volatile so that a level written by setFileLogLevel on one thread is seen by readers on
     * other threads; it starts at the OFF level.
     */
    private static volatile int mFileLogLevel = Level.OFF.getValue();

    public static void setDebugAll(boolean all) {
        DBG_ALL = all;
    }

    /**
     * This does not set the directory directly: it starts SendLogsService with an
     * ACTION_SET_DIRECTORY intent, and the service calls FileLogger.setDirectory on its worker
     * thread, so the change takes effect later.
     */
    public static void configFileLogger(Context context, String logsDir, String defaultLogsDir) {
        final FileLogger fileLogger = FileLogger.instance();
        final Intent intent = fileLogger.getSetDirectoryIntent(context, logsDir, defaultLogsDir);
        context.startService(intent);
    }

    public static void setFileLogLevel(int level) {
        mFileLogLevel = level;
    }

    public static void enableDebugMode(boolean enable) {
        HttpLogHandler.setEnableHandler(enable);
    }

    public static int getFileLogLevel() {
        return mFileLogLevel;
    }

    /**
     * Send collected file logs to server.
     */
    public static void sendFileLog(Context context, SendLogsService.LogDeviceInfo logDeviceInfo, String url)
            throws IOException {
        // Passes null for both messages, so the service shows no toast whichever way the send
        // ends.
        sendFileLog(context, logDeviceInfo, url, null, null);
    }

    /**
     * Send collected file logs to server.
     */
    public static void sendFileLog(Context context,
                                   SendLogsService.LogDeviceInfo logDeviceInfo,
                                   String url,
                                   String sendSuccessMessage,
                                   String sendFailMessage) throws IOException {
        FileLogger.instance().sendStatisticsToServer(context, logDeviceInfo, url, sendSuccessMessage, sendFailMessage);
    }

    /**
     * create exception handler, which logs the exception with error level before passing it to the given handler.
     *
     * @return uncaugh exception handler.
     */
    public static Thread.UncaughtExceptionHandler createUncaughExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        // The returned handler builds a fresh Log for each crash, logs at error level, calls
        // commitBlocking and only then delegates to defaultHandler.
        return new MailExceptionHandler(defaultHandler);
    }

    /**
     * The handler order is fixed: every call reaches adb first, then the file, then HTTP; the HTTP
     * handler takes no level.
     */
    private Log(String logTag, int logLevel, int fileLogLevel) {
        mHandlers = new LogHandler[]{new AdbLogHandler(logLevel, logTag),
                new AsyncFileHandler(fileLogLevel, logTag),
                new HttpLogHandler(logTag)};
    }

    public void v(String message) {
        // Each level method loops over the handlers in the same way; a handler that throws stops
        // the handlers after it from receiving the message.
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].v(message);
        }

    }

    public void v(String message, Throwable throwable) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].v(message, throwable);
        }
    }

    public void i(String message) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].i(message);
        }
    }

    public void i(String message, Throwable throwable) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].i(message, throwable);
        }
    }

    public void d(String message) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].d(message);
        }
    }

    public void d(String message, Throwable throwable) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].d(message, throwable);
        }
    }

    public void w(String message) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].w(message);
        }
    }

    public void w(String message, Throwable throwable) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].w(message, throwable);
        }
    }

    public void e(String message) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].e(message);
        }
    }

    public void e(String message, Throwable throwable) {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].e(message, throwable);
        }
    }

    /**
     * MailExceptionHandler calls this after logging a crash, so buffered output is written before
     * the default handler runs.
     */
    void commitBlocking() {
        for (int i = 0; i < mHandlers.length; i++) {
            mHandlers[i].commitBlocking();
        }
    }

    public static Log getLog(Class<?> cls) {
        LogConfig annotation = cls.getAnnotation(LogConfig.class);
        int logLevel;
        int fileLogLevel;
        // With DBG_ALL on, the file level is always ALL and only the adb level takes the
        // annotation's value. With it off, both levels are OFF whatever the annotation says.
        // Example: a class annotated with Level.D gets adb level D and file level ALL while
        // debug-all is on.
        if (DBG_ALL) {
            logLevel = Level.ALL.getValue();
            fileLogLevel = Level.ALL.getValue();
            if (annotation != null) {
                logLevel = annotation.logLevel().getValue();
            }
        } else {
            logLevel = Level.OFF.getValue();
            fileLogLevel = Level.OFF.getValue();
        }
        // The tag comes from the annotation whether or not DBG_ALL is set; classes without the
        // annotation use DBG_TAG_DEFAULT.
        String logTag = annotation == null ? DBG_TAG_DEFAULT : annotation.logTag();
        return new Log(logTag, logLevel, fileLogLevel);
    }

    public static void configureHttpLogger(String baseUrl, Context context){
        HttpLogHandler.configure(baseUrl, context);
    }

}
