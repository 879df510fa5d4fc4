/*
 * Posts text to a URL through java.util.logging. send logs at INFO level on a named logger whose
 * only own handler, a SendHttpHandler, formats the record and passes it to a background service.
 */
package ru.pelraro.util.log.logger.httplog;

import android.content.Context;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.pelraro.util.log.logger.LogMessageFormatter;

public class HttpLogger {
    private final Logger mLogger;
    private final SendHttpHandler mSendHttpHandler;

    public HttpLogger(String url, Context context) {
        // Shared named logger; the handler of an earlier instance (an older log host) is removed.
        mLogger = Logger.getLogger(HttpLogger.class.getName());
        for (Handler handler : mLogger.getHandlers()) {
            mLogger.removeHandler(handler);
        }
        mSendHttpHandler = new SendHttpHandler(url, context);
        mSendHttpHandler.setFormatter(new LogMessageFormatter());
        mLogger.addHandler(mSendHttpHandler);
    }

    public void send(String text) {
        // The record also goes to the parent logger's handlers, because parent use is left at its
        // default.
        mLogger.log(Level.INFO, text);
    }
}
