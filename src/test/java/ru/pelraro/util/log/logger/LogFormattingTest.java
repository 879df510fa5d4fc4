/*
 * Checks two logging helpers: ISO8601DateParser renders a Date in the default time zone with
 * milliseconds and a numeric offset, and LogMessageFormatter passes a record's message through
 * unchanged except for one trailing newline.
 */
package ru.pelraro.util.log.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

import ru.pelraro.util.log.logger.utils.ISO8601DateParser;

public class LogFormattingTest {

    @Test
    public void formatsDatesAsIso8601() {
        TimeZone saved = TimeZone.getDefault();
        // Pinning the default zone fixes the expected text: the instant is 11:02:11.042 in UTC and
        // shows three hours later, as 14:02:11.042, with offset +0300.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // 2017-03-05T11:02:11.042Z
            assertEquals("2017-03-05T14:02:11.042+0300", ISO8601DateParser.toString(new Date(1488711731042L)));
        } finally {
            // Restored in finally so that a failed assertion cannot leave the changed zone in
            // place for later tests in the same JVM.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void writesOneRecordALine() {
        LogRecord record = new LogRecord(Level.INFO, "2017-03-05 1-2/ru.pelraro.util.log D/Tag: text ");
        String line = new LogMessageFormatter().format(record);
        assertEquals("2017-03-05 1-2/ru.pelraro.util.log D/Tag: text \n", line);
        assertTrue(line.endsWith("\n"));
    }
}
