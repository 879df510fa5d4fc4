/*
 * A java.util.logging formatter that emits each record as a bare line, with no time, level or
 * source added.
 */
package ru.pelraro.util.log.logger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each record as its message alone on a line; the message is already a formatted
 * {@link Event} line.
 */
public class LogMessageFormatter extends Formatter {

    /**
     * Always "\n", whatever the platform's separator.
     */
    private static final String LINE_SEPARATOR = "\n";

    @Override
    public String format(LogRecord record) {
        return formatMessage(record) + LINE_SEPARATOR;
    }
}
