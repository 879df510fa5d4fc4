/*
 * Sends each event's toString through one HttpLogger shared by every instance, which configure
 * creates or replaces under a lock. Filtering ignores the level: every call is sent while the
 * global volatile switch is on, and none while it is off. Sending before configure throws
 * IllegalStateException.
 */
package ru.pelraro.util.log;

import android.content.Context;

import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.httplog.HttpLogger;

/**
 * {@link LogHandler}, отправляющий события через {@link HttpLogger}
 */
public class HttpLogHandler extends EventLogHandler {

    private static Object sLock = new Object();
    private static HttpLogger sHttpLogger;

    private static volatile boolean sEnableHandler;

    public static void setEnableHandler(boolean enableHandler) {
        sEnableHandler = enableHandler;
    }

    public HttpLogHandler(String name) {
        super(name);
    }

    @Override
    protected void send(Event event) {
        getLogger().send(event.toString());
    }

    private HttpLogger getLogger() {
        synchronized (sLock) {
            if (sHttpLogger == null) {
                throw new IllegalStateException("configure first!");
            }
            return sHttpLogger;
        }
    }

    @Override
    protected boolean enableSendLog(Level level) {
        return sEnableHandler;
    }

    public static void configure(String url, Context context) {
        synchronized (sLock) {
            sHttpLogger = new HttpLogger(url, context);
        }
    }
}
