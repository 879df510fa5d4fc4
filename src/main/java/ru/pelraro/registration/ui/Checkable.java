/*
 * A field is first given a ValueChecker, then asked whether its current value passes.
 */
package ru.pelraro.registration.ui;

/**
 * A registration field that checks its own value.
 */
public interface Checkable<T> {

    boolean checkValue();

    void setValueChecker(ValueChecker<T> checker);
}
