/*
 * Writes each accepted event synchronously to FileLogger on the calling thread. The looser of the
 * global file level and this handler's level decides: global 5 and own 2 give a threshold of 2, so
 * d passes.
 */
package ru.pelraro.util.log;

import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.FileLogger;

@Deprecated
public class FileLogHandler extends EventLogHandler {

    private final int mLevel;

    public FileLogHandler(int level, String name) {
        super(name);
        mLevel = level;
    }

    @Override
    protected void send(Event event) {
        FileLogger.instance().log(event);
    }

    @Override
    protected boolean enableSendLog(Level level) {
        return Math.min(Log.getFileLogLevel(), mLevel) <= level.getValue();
    }

}
