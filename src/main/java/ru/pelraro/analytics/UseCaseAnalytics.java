/*
 * Declares an annotation for methods and constructors that is recorded in class files but not kept
 * by the VM at runtime, with a nested enum naming three stages.
 */
package ru.pelraro.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface UseCaseAnalytics {
    enum Stage {
        START,
        CONTINUE,
        FINISH
    }
}
