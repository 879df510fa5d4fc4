package ru.pelraro.util.log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * annotation make it possible to configure log level and TAG for android Log or used by log handler implementation.
 * @see {@link Log#getLog(Class)}
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LogConfig {

    /**
     * Applies only to the adb handler and only while DBG_ALL is set. See Log.getLog.
     */
    Level logLevel() default Level.ALL;


    /**
     * Same default tag that Log.getLog uses for classes without this annotation.
     */
    String logTag() default Log.DBG_TAG_DEFAULT;
}
