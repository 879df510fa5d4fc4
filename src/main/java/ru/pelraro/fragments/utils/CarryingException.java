/*
 * Wraps any throwable as an unchecked exception, keeping it as the cause.
 */
package ru.pelraro.fragments.utils;

public class CarryingException extends RuntimeException {
    public CarryingException(Throwable e) {
        super(e);
    }
}
