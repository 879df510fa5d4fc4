/*
 * A logging handler that formats each loggable record and starts SendHttpLogService with the URL
 * and text as intent extras, so the network post runs off the caller's thread.
 */
package ru.pelraro.util.log.logger.httplog;

import android.content.Context;
import android.content.Intent;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class SendHttpHandler extends Handler {
    private final String mUrl;
    private final Context mContext;

    public SendHttpHandler(String url, Context context) {
        this.mUrl = url;
        this.mContext = context;
    }

    /**
     * Nothing is buffered here, so close and flush have no work to do.
     */
    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            String logMessage;
            try {
                logMessage = getFormatter().format(record);
            } catch (Exception e) {
                reportError(null, e, ErrorManager.FORMAT_FAILURE);
                return;
            }
            Intent intent = new Intent(mContext, SendHttpLogService.class);
            intent.setAction(SendHttpLogService.ACTION_SEND_LOG_RECORD);
            intent.putExtra(SendHttpLogService.BASE_URL_EXTRA, mUrl);
            intent.putExtra(SendHttpLogService.LOG_STRING_EXTRA, logMessage);
            mContext.startService(intent);
        }
    }
}
