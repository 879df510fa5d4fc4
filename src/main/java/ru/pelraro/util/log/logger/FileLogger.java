/*
 * A lazily created, process-wide singleton that writes Event lines through a java.util.logging
 * Logger to rotating files in a configurable logs directory. It also builds the intents that start
 * SendLogsService for directory changes and uploads. setDirectory and updateFileHandler close the
 * current FileHandler and open a new one, falling back to a default directory when the chosen one
 * cannot be opened. Handler swaps, directory reads and log writes all take mLock, so a write never
 * runs in the middle of a swap. No file handler is attached until setDirectory has run.
 */
package ru.pelraro.util.log.logger;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.util.log.AsyncFileHandler;

/**
 * Class, which logs statistics to a file. To send logs to the server use
 * {@link #sendStatisticsToServer(android.content.Context, ru.pelraro.util.log.logger.SendLogsService.LogDeviceInfo, String, String, String)}
 */
public class FileLogger {

    /**
     * Guarded by the class monitor through the synchronized instance method.
     */
    private static FileLogger sInstance;
    private Logger mLogger;
    private String mLogsDirectoryName;

    @Nullable
    private Formatter mFormatter;
    @Nullable
    private FileHandler mFileHandler;
    private final Object mLock = new Object();
    private String mDefaultLogsDirectory;

    /**
     * The FileHandler limits come from AsyncFileHandler instead; SendLogsService uses this value
     * as the size limit of the waiting file.
     */
    public static final int FILE_SIZE_BYTES_LIMIT = 100000;
    public static final int MAX_FILES_COUNT = 20;

    private FileLogger() {
        mLogger = Logger.getLogger(FileLogger.class.getName());
    }

    /**
     * Gets instance of {@link ru.pelraro.util.log.logger.FileLogger}
     *
     * @return instance of {@link ru.pelraro.util.log.logger.FileLogger}
     */
    @NotNull
    public static synchronized FileLogger instance() {
        if (sInstance == null) {
            sInstance = new FileLogger();
        }
        return sInstance;
    }

    /**
     * Sets log folder name by using given string. Throws {@link java.io.IOException} if folder can not be created
     *
     * @param logParentDirectoryPath log folder name
     */
    private void setLogsDirectoryName(String logParentDirectoryPath) throws IOException {
        // Appends "/logs", so a parent of /data/x gives /data/x/logs. mkdirs also creates missing
        // parents, and the field stays unchanged if creation fails.
        final String logDirectoryPath = logParentDirectoryPath + "/logs";
        final File logsDirectory = new File(logDirectoryPath);
        if (!logsDirectory.exists()) {
            if (!logsDirectory.mkdirs()) {
                throw new IOException("fail to create logs dir:" + logDirectoryPath);
            }
        }
        mLogsDirectoryName = logDirectoryPath;
    }

    /**
     * Recreates the file handler.
     *
     * @return updated logger configure time.
     */
    public long updateFileHandler() {
        // Flushing and closing the old handler before opening a new one makes the returned time a
        // point after which the closed files are no longer written. SendLogsService compares file
        // modification times against it.
        synchronized (mLock) {
            resetFileHandler();
            return setFileHandler();
        }
    }

    private void resetFileHandler() {
        if (mFileHandler != null) {
            mFileHandler.flush();
            mFileHandler.close();
            mLogger.removeHandler(mFileHandler);
        }
    }

    private long setFileHandler() {
        // %u is FileHandler's unique-number placeholder. When the file count is above one, the
        // generation number is appended after the pattern, as in application_0.log.0 and
        // application_0.log.1, and the newest file has suffix 0.
        mFileHandler = createFileHandler(getLogsDirectoryName() + "/application_%u.log");

        // On failure the default directory is tried, and it is recorded as the logs directory even
        // if opening there also fails, so later upload intents point to it.
        if (mFileHandler == null) {
            mFileHandler = createFileHandler(mDefaultLogsDirectory + "/application_%u.log");
            mLogsDirectoryName = mDefaultLogsDirectory;
        }

        if (mFileHandler != null) {
            // The formatter is created once and reused across handler swaps unless setFormatter
            // has replaced it.
            if (mFormatter == null) {
                mFormatter = new LogMessageFormatter();
            }
            mFileHandler.setFormatter(mFormatter);
            mLogger.addHandler(mFileHandler);
        }
        // This time is returned even when no handler could be opened.
        return System.currentTimeMillis();
    }

    /**
     * Sets formatter for logger
     *
     * @return Instance of {@link FileLogger}
     */
    public FileLogger setFormatter(@Nullable Formatter formatter) {
        mFormatter = formatter;
        return this;
    }

    /**
     * With append set to false, opening rotates the existing generations: each reopen starts a
     * fresh .0 file, shifts the older files up by one and drops any beyond the count limit. An
     * IOException gives null, which setFileHandler checks.
     */
    FileHandler createFileHandler(String fileNamePattern) {
        FileHandler handler = null;
        try {
            handler = new FileHandler(fileNamePattern, AsyncFileHandler.getFileSizeLimitInBytes(), AsyncFileHandler.getMaxFileLogCount(), false);
        } catch (IOException e) {
            // swallow exception
        }
        return handler;
    }

    private String getLogsDirectoryName() {
        synchronized (mLock) {
            return mLogsDirectoryName;
        }
    }

    /**
     * Reset and close logger.
     */
    public void close() {
        synchronized (mLock) {
            resetFileHandler();
        }
    }

    public void sendStatisticsToServer(Context context,
                                          SendLogsService.LogDeviceInfo logDeviceInfo, String url,
                                          String sendSuccessMessage, String sendFailMessage)
            throws IOException {
        context.startService(getIntent(context, logDeviceInfo, url,
                sendSuccessMessage, sendFailMessage));
    }

    @NotNull
    public Intent getIntent(Context context, SendLogsService.LogDeviceInfo logDeviceInfo, String url,
                               String sendSuccessMessage, String sendFailMessage) {
        final Intent intent = new Intent(context, SendLogsService.class);
        intent.setAction(SendLogsService.ACTION_SEND_LOGS);
        intent.putExtra(SendLogsService.BASE_URL_EXTRA, url);
        intent.putExtra(SendLogsService.DEVICE_INFO_EXTRA, logDeviceInfo);
        // The directory is read now, so the service uploads from wherever logs were being written
        // when the intent was built.
        intent.putExtra(SendLogsService.LOGS_DIR_EXTRA, getLogsDirectoryName());

        if (sendSuccessMessage != null) {
            intent.putExtra(SendLogsService.SEND_OK_MESSAGE_EXTRA,
                    sendSuccessMessage);
        }
        if (sendFailMessage != null) {
            intent.putExtra(SendLogsService.SEND_FAIL_MESSAGE_EXTRA,
                    sendFailMessage);
        }

        return intent;
    }

    @NotNull
    public Intent getSetDirectoryIntent(Context context, String logsDir, String logsLastDir) {
        final Intent intent = new Intent(context, SendLogsService.class);
        intent.setAction(SendLogsService.ACTION_SET_DIRECTORY);
        intent.putExtra(SendLogsService.LOGS_DIR_EXTRA, logsDir);
        intent.putExtra(SendLogsService.LOGS_DEFAULT_DIR_EXTRA, logsLastDir);
        return intent;
    }

    @NotNull
    public Intent getIntent(Context context, SendLogsService.LogDeviceInfo logDeviceInfo, String url) {
        return getIntent(context, logDeviceInfo, url, null, null);
    }

    /**
     * Writes the event to the log file.
     */
    public void log(Event event) {
        synchronized (mLock) {
            // Events are written at INFO level whatever their type, as the single line from
            // Event.toString.
            mLogger.log(java.util.logging.Level.INFO, event.toString());
        }
    }

    public void setDirectory(String logsDir, String logsLastDir) {
        synchronized (mLock) {
            // The default is stored before the handler is reopened so that setFileHandler can fall
            // back to it. A failed directory creation is ignored and leaves the previous directory
            // name in place.
            mDefaultLogsDirectory = logsLastDir;
            resetFileHandler();
            try {
                setLogsDirectoryName(logsDir);
            } catch (IOException ignored) {
            }
            setFileHandler();
        }
    }
}
