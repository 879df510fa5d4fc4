/*
 * Single access check that reports failure by throwing AccessibilityException.
 */
package ru.pelraro.mailbox.content;

public interface Accessibility {

    void checkAccess() throws AccessibilityException;
}
