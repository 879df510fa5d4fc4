/*
 * An IntentService that, on its worker thread, either moves the FileLogger to a new directory or
 * uploads the collected log files. An upload first checks the waiting file in the logs directory.
 * If that file holds data, only it is queued; otherwise each readable, writable log file last
 * modified no later than the moment the file handler was reopened is queued, oldest generation
 * first. Commands come from a replaceable factory and run in sequence until one reports a failed
 * result. The waiting-file listener deletes the file on success, and the log listener appends a
 * failed result's string to it. A toast with the matching message is posted to the main thread
 * only if that message was supplied.
 */
package ru.pelraro.util.log.logger;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.log.logger.commands.CommandCompleteListener;
import ru.pelraro.util.log.logger.commands.DefaultSendStatisticsCommandsFactory;
import ru.pelraro.util.log.logger.commands.SendStatisticsCommand;
import ru.pelraro.util.log.logger.commands.SendStatisticsCommandsFactory;
import ru.pelraro.util.log.logger.data.Data;
import ru.pelraro.util.log.logger.data.LogFileData;
import ru.pelraro.util.log.logger.data.WaitingFileData;

/**
 * Service for sending statistics to server. To configure should be used {@link ru.pelraro.util.log.logger.SendLogsService#ACTION_SEND_LOGS}. See {@link ru.pelraro.util.log.logger.FileLogger#getIntent(android.content.Context, ru.pelraro.util.log.logger.SendLogsService.LogDeviceInfo, String, String, String)}.
 */
@LogConfig(logLevel = Level.D,
           logTag = "SendLogsService")
public class SendLogsService extends IntentService {

    private SendStatisticsCommandsFactory mCommandsFactory;

    /**
     * IntentService handles intents one at a time on one worker thread, so the shown code never
     * touches this queue concurrently. Commands left after a failed one stay queued and run ahead
     * of new ones on a later upload handled by the same instance.
     */
    private Queue<SendStatisticsCommand> mCommands = new LinkedList<SendStatisticsCommand>();
    public class LocalBinder extends Binder {
        SendLogsService getService() {
            return SendLogsService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Created when the class loads, so its levels follow the debug-all switch as it stood at that
     * moment.
     */
    private static final Log LOG = Log.getLog(SendLogsService.class);

    /**
     * Action for configuration of sending statistics. See {@link android.content.Intent#setAction(String)}
     * @see {@link ru.pelraro.util.log.logger.FileLogger#getIntent(android.content.Context, ru.pelraro.util.log.logger.SendLogsService.LogDeviceInfo, String, String, String)}
     */
    public static final String ACTION_SEND_LOGS = "ru.pelraro.util.log.ACTION_SEND_LOGS";
    public static final String ACTION_SET_DIRECTORY = "ru.pelraro.util.log.ACTION_SET_DIRECTORY";

    /**
     * Constant, that specifies extra with server which will accept statistics.
     */
    public static final String BASE_URL_EXTRA = "base_url";
    public static final String LOGS_DIR_EXTRA = "logs_dir_extra";
    public static final String LOGS_DEFAULT_DIR_EXTRA = "logs_default_dir_extra";

    /**
     * Constant, that specifies extra with {@link ru.pelraro.util.log.logger.SendLogsService.LogDeviceInfo} instance which responsible
     * for identification mobile device.
     */
    public static final String DEVICE_INFO_EXTRA = "device_info_extra";

    /**
     * Constant, that specifies extra with Toast message which will be show, if sending statistics will be unsuccessful.
     */
    public static final String SEND_FAIL_MESSAGE_EXTRA = "send_fail_message_extra";

    /**
     * Constant that specifies extra with a Toast message which will be show, if sending statistics will be successful.
     */
    public static final String SEND_OK_MESSAGE_EXTRA = "send_ok_message_extra";

    private DataFactory mDataFactory;

    /**
     * Overwritten by each ACTION_SEND_LOGS intent, and set to null when the extra is absent.
     */
    private String mSendOkMessage;
    private String mSendFailMessage;


    public static interface DataFactory {

        public Data getLogFileData(String logFilePath);

        public Data getWaitingFileData(String waitingFilePath);

    }

    public static class FilesDataFactory implements DataFactory {

        @Override
        public Data getLogFileData(String logFilePath) {
            return new LogFileData(logFilePath);
        }

        @Override
        public Data getWaitingFileData(String waitingFilePath) {
            return new WaitingFileData(waitingFilePath);
        }

    }

    public SendLogsService(String name) {
        super(name);
    }

    public SendLogsService() {
        super("SendLogsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The defaults are installed here, so the service always starts with the default command
        // and data factories; setCommandsFactory and setDataFactory replace them afterwards.
        mCommandsFactory = new DefaultSendStatisticsCommandsFactory();
        mDataFactory = new FilesDataFactory();
    }

    public void setCommandsFactory(SendStatisticsCommandsFactory commandsFactory) {
        mCommandsFactory = commandsFactory;
    }

    public void setDataFactory(DataFactory dataFactory) {
        mDataFactory = dataFactory;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sendLogs(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void sendLogs(Intent intent) {

        // A null intent or an unknown action is ignored.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_SEND_LOGS.equals(action)) {

            String url = intent.getStringExtra(BASE_URL_EXTRA);
            String logsDir = intent.getStringExtra(LOGS_DIR_EXTRA);
            LogDeviceInfo deviceInfo = (LogDeviceInfo) intent.getSerializableExtra(DEVICE_INFO_EXTRA);
            mSendOkMessage = intent.getStringExtra(SEND_OK_MESSAGE_EXTRA);
            mSendFailMessage = intent.getStringExtra(SEND_FAIL_MESSAGE_EXTRA);

            // When the URL is empty or the device info is missing, nothing is sent and no toast is
            // shown.
            if (!TextUtils.isEmpty(url) && (deviceInfo != null)) {
                // updateFileHandler closes and reopens the file handler first, and the time it
                // returns lets createCommands skip files that the new handler has already written.
                sendFileLogs(url, deviceInfo, FileLogger.instance().updateFileHandler(), logsDir);
            }
        } else if (ACTION_SET_DIRECTORY.equals(action)) {
            // Log.configFileLogger puts the chosen directory and the fallback directory into these
            // two extras.
            String lastLogsDir = intent.getStringExtra(LOGS_DIR_EXTRA);
            String defaultLogsDir = intent.getStringExtra(LOGS_DEFAULT_DIR_EXTRA);
            FileLogger.instance().setDirectory(lastLogsDir, defaultLogsDir);
        }
    }

    private void sendFileLogs(String baseUrl, DeviceInfoAppender deviceInfo, long fileHandlerConfiguredTime, String logsDir) {

        // Only one of the two sources is sent per intent: a non-empty waiting file takes the whole
        // turn, and the log files wait for a later intent.
        if (!createSendWaitingFileCommand(deviceInfo, baseUrl, logsDir)) {
            createCommands(deviceInfo, fileHandlerConfiguredTime, getLogFiles(logsDir), baseUrl, logsDir);
        }

        showResultToast(executeNextCommand());
    }

    /**
     * Recursion depth grows with the length of the queue. A failed result ends the chain, and an
     * empty queue counts as success, so the success toast appears even when nothing was sent.
     */
    private boolean executeNextCommand() {

        boolean isOkResult = true;

        SendStatisticsCommand command = mCommands.poll();

        if (command != null) {
            command.executeCommand();
            command.onComplete();
            isOkResult = command.isOkResult();
            if (!mCommands.isEmpty() && isOkResult) {
                isOkResult = executeNextCommand();
            }
        }

        return isOkResult;
    }

    private void showResultToast(boolean isOkResult) {
        final String toastMessage = isOkResult ? mSendOkMessage : mSendFailMessage;

        if (toastMessage != null) {
            // onHandleIntent runs on a worker thread, so the Toast is posted to the main looper.
            // The message is captured in a final local because the fields can change before the
            // Runnable runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    private void createCommands(DeviceInfoAppender deviceInfo, long fileHandlerConfiguredTime, List<String> logFiles, String url, String logsDir) {
        for (String logFileName : logFiles) {
            String logFilePath = getFilePath(logFileName, logsDir);
            File logFile = new File(logFilePath);
            // A file modified after fileHandlerConfiguredTime was written by the reopened handler,
            // so it is left for a later upload. Example: the handler was reopened at 1000 ms, so a
            // file modified at 1200 is skipped and one modified at 900 is queued.
            if (logFile.canRead() && logFile.canWrite() && (logFile.lastModified() <= fileHandlerConfiguredTime)) {
                LOG.d("create request for logFile = " + logFilePath);
                // Each log file gets its own command, and all of them share the same waiting-file
                // path.
                createRequest(mDataFactory.getLogFileData(logFilePath), deviceInfo,
                        new SendLogCompleteListener(getWaitingFilePath(logsDir)), url);
            }
        }
    }

    private String getWaitingFilePath(String logsDir) {
        return logsDir + "/waiting_file";
    }

    private boolean createSendWaitingFileCommand(DeviceInfoAppender deviceInfo, String url, String logsDir) {
        File waitingFile = new File(getWaitingFilePath(logsDir));
        boolean isWaitingFileSent = false;

        // File.length returns 0 for a missing file, so a missing or empty waiting file falls
        // through to the normal log files.
        if (waitingFile.length() > 0) {
            createRequest(mDataFactory.getWaitingFileData(getWaitingFilePath(logsDir)), deviceInfo,
                    new SendWaitingFileCompleteListener(getWaitingFilePath(logsDir)), url);
            isWaitingFileSent = true;
        }

        return isWaitingFileSent;
    }

    private void createRequest(Data data, DeviceInfoAppender deviceInfoAppender, CommandCompleteListener listener, String url) {

        // With no factory, the request is dropped; if nothing else is queued, the send then
        // reports success.
        if (mCommandsFactory != null) {
            final Uri.Builder builder = Uri.parse(url).buildUpon();
            // The appender adds device details to the parsed base URL as query parameters before
            // the command is created.
            deviceInfoAppender.appendDeviceInfoQueryParameters(builder);

            final String statUrl = builder.toString();
            SendStatisticsCommand command = mCommandsFactory.createCommand(data,
                    statUrl, listener);
            mCommands.add(command);

        }
    }

    static class SendWaitingFileCompleteListener extends CommandCompleteListener {

        private final String mFilePath;

        public SendWaitingFileCompleteListener(String filePath) {
            mFilePath = filePath;
        }

        @Override
        protected void onCommandSuccess() {
            // Deleting the file marks its contents as delivered; the result of delete is ignored.
            new File(mFilePath).delete();
        }

        @Override
        protected void onCommandFail(SendStatisticsCommand.Result result) {

        }

    }

    static class SendLogCompleteListener extends CommandCompleteListener {

        private final String mWaitingFilePath;

        public SendLogCompleteListener(String waitingFilePath) {
            mWaitingFilePath = waitingFilePath;
        }

        @Override
        protected void onCommandSuccess() {

        }

        @Override
        protected void onCommandFail(SendStatisticsCommand.Result result) {
            try {
                // A new WaitingFile is built for each failure, with FILE_SIZE_BYTES_LIMIT as its
                // size limit. An IOException is printed and otherwise ignored.
                new WaitingFile(FileLogger.FILE_SIZE_BYTES_LIMIT, mWaitingFilePath).addDataPart(result.getString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static class FileNameFilter implements FilenameFilter {

        @Override
        public boolean accept(File folder, String fileName) {
            // Excludes the waiting file, FileHandler lock files (.lck) and any name containing
            // _tmp, so only rotated log files reach the comparator.
            return !fileName.contains("waiting_file")
                    && !fileName.contains(".lck")
                    && !fileName.contains("_tmp");
        }
    }


    static class DirectoryFlleNamesComparator implements Serializable, Comparator<String> {

        private DirectoryFlleNamesComparator() {
        }

        @Override
        public int compare(String lhs, String rhs) {
            // Sorts by the numeric suffix after the last dot, in descending order:
            // application_0.log.2, then .1, then .0, so the oldest generation is queued first. A
            // name without a numeric suffix throws NumberFormatException.
            return Integer.valueOf(getSuffix(rhs)).compareTo(Integer.valueOf(getSuffix(lhs)));
        }

        private int getSuffix(String str) {
            return Integer.parseInt(str.substring(str.lastIndexOf(".") + 1,
                    str.length()));
        }

    }

    /**
     * @return list of log FileNames, see {@link java.util.logging.FileHandler#FileHandler(String, int, int)} and example from it
     * for details about files names
     */
    private List<String> getLogFiles(String logParallelDirectoryName) {
        // File.list returns null when the directory is missing or unreadable, which is treated
        // as no log files.
        String[] fileNames = new File(logParallelDirectoryName).list(new FileNameFilter());
        // Arrays.asList wraps the array in a fixed-size list, which Collections.sort can still
        // reorder in place.
        List<String> logFiles = Arrays.asList(fileNames != null ? fileNames : new String[0]);
        Collections.sort(logFiles, new DirectoryFlleNamesComparator());
        return logFiles;
    }

    String getFilePath(String fileName, String logsDir) {
        final StringBuilder logFilePathBuilder = new StringBuilder();
        logFilePathBuilder.append(logsDir);
        logFilePathBuilder.append('/');
        logFilePathBuilder.append(fileName);
        return logFilePathBuilder.toString();
    }

    /**
     * Specify custom fields for statistics request
     *
     */
    public static interface DeviceInfoAppender {

        /**
         * Called for every queued request with a builder made from the base URL, so each command's
         * URL carries the same device parameters.
         */
        public void appendDeviceInfoQueryParameters(Uri.Builder builder);

    }

    /**
     * Base model for device information.
     */
    public static abstract class LogDeviceInfo implements Serializable, DeviceInfoAppender {
    }
}
