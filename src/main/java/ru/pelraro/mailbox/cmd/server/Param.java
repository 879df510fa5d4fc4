/*
 * A field annotation kept at run time so it can be read by reflection. name sets the param name,
 * method sets where the param goes, and type says whether the field is one value or a provider of
 * its own params. useGetter, getterName, required and postValueSupplier change how the value is
 * obtained and whether null is sent.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a command or of its params as a request parameter. {@link HttpMethod} says
 * where it goes (query, form body, URL path segment or header).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {

    enum Type {
        SIMPLE,
        /**
         * The field holds a {@link unnamed.ParamsProvider} whose own params are added.
         */
        COMPLEX_OBJECT
    }

    String name() default "";

    HttpMethod method() default HttpMethod.GET;

    Type type() default Type.SIMPLE;

    /**
     * The value is taken from the no-arg method {@link #getterName()} of the field's owner.
     */
    boolean useGetter() default false;

    String getterName() default "";

    /**
     * A required param is sent even when its value is null (as an empty value).
     */
    boolean required() default false;

    /**
     * For POST params: the no-arg method of the owner that supplies the value to send.
     */
    String postValueSupplier() default "";
}
