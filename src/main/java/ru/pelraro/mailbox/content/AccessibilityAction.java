/*
 * Action run with an AccessCallBackHolder that may fail with AccessibilityException.
 */
package ru.pelraro.mailbox.content;

public interface AccessibilityAction {

    void access(AccessCallBackHolder holder) throws AccessibilityException;

}
