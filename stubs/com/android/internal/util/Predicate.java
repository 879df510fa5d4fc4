/*
 * Stand-in for the hidden platform interface com.android.internal.util.Predicate (absent from the
 * SDK the app builds against), written from the app's callers.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
