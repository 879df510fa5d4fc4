/*
 * Base for handlers that turn each log call into an Event and pass it to the subclass's send, but
 * only when the subclass's enableSendLog accepts the call's level. Every event uses the handler's
 * name as its tag and carries "type" (the Level constant's name) and "message". Calls with a
 * Throwable add "throwableMessage" and the full stack trace text. Subclasses decide filtering and
 * delivery, and commitBlocking does nothing unless overridden.
 */
package ru.pelraro.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.pelraro.util.log.logger.Event;

abstract class EventLogHandler implements LogHandler {

    private final String mName;

    protected EventLogHandler(String name) {
        mName = name;
    }

    @Override
    public void v(String message) {
        writeToLog(mName, Level.V, message);
    }

    @Override
    public void v(String message, Throwable throwable) {
        writeToFileLog(mName, Level.V, message, throwable);
    }

    @Override
    public void i(String message) {
        writeToLog(mName, Level.I, message);
    }

    @Override
    public void i(String message, Throwable throwable) {
        writeToFileLog(mName, Level.I, message, throwable);
    }

    @Override
    public void d(String message) {
        writeToLog(mName, Level.D, message);
    }

    @Override
    public void d(String message, Throwable throwable) {
        writeToFileLog(mName, Level.D, message, throwable);
    }

    @Override
    public void w(String message) {
        writeToLog(mName, Level.W, message);
    }

    @Override
    public void w(String message, Throwable throwable) {
        writeToFileLog(mName, Level.W, message, throwable);
    }

    @Override
    public void e(String message) {
        writeToLog(mName, Level.E, message);
    }

    @Override
    public void e(String message, Throwable throwable) {
        writeToFileLog(mName, Level.E, message, throwable);
    }

    private void writeToLog(String tag, Level level, String message) {
        if (enableSendLog(level)) {
            Event event = getEvent(tag, level, message);
            send(event);
        }
    }

    /**
     * Used by every throwable overload whatever the subclass's sink. The throwable must be
     * non-null, since its getMessage is called.
     */
    private void writeToFileLog(String tag, Level level, String message, Throwable throwable) {
        if (enableSendLog(level)) {
            Event event = getEvent(tag, level, message, throwable);
            send(event);
        }
    }

    protected static Event getEvent(String tag, Level level, String message) {
        Event event = new Event(tag);
        event.addParam("type", level.toString());
        event.addParam("message", message);
        return event;
    }

    protected static Event getEvent(String tag, Level level, String message, Throwable throwable) {
        Event event = getEvent(tag, level, message);
        event.addParam("throwableMessage", throwable.getMessage());
        event.addParam("throwableStackTrace", throwableToString(throwable));
        return event;
    }

    /**
     * Prints the stack trace, including causes, into an in-memory StringWriter and returns the
     * text.
     */
    protected static String throwableToString(Throwable throwable) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }

    public String getName() {
        return mName;
    }

    /**
     * Checked before the event is built, so a rejected call costs no Event construction.
     */
    protected abstract boolean enableSendLog(Level level);

    protected abstract void send(Event event);

    @Override
    public void commitBlocking() {
        // do nothing
    }
}
