/*
 * Bundles the completion, access, action, error-delegate and detach interfaces into one type.
 */
package ru.pelraro.mailbox.content;

import unnamed.CommandCompleteCallback;

public interface AccessEvent<T> extends CommandCompleteCallback, AccessCallBack, AccessibilityAction, AccessibilityErrorDelegate, Detachable<T> {
}
