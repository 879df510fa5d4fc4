/*
 * A sink the logger writes to: five level pairs, each with and without a throwable, and a blocking
 * flush.
 */
package ru.pelraro.util.log;

/**
 * One output of {@link Log}: adb, file or HTTP.
 */
public interface LogHandler {

    void v(String message);

    void v(String message, Throwable throwable);

    void i(String message);

    void i(String message, Throwable throwable);

    void d(String message);

    void d(String message, Throwable throwable);

    void w(String message);

    void w(String message, Throwable throwable);

    void e(String message);

    void e(String message, Throwable throwable);

    /**
     * Writes out whatever the handler still holds before returning.
     */
    void commitBlocking();
}
