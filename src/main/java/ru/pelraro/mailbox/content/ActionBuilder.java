/*
 * Declares a fluent builder whose configuration methods return the implementing type T, so checks,
 * listeners, profile and permission can be chained before performChecks or doAction, both of which
 * may throw AccessibilityException.
 */
package ru.pelraro.mailbox.content;

import unnamed.CommandCompleteCallback;
import unnamed.SingleCompletionListener;

public interface ActionBuilder<T extends ActionBuilder<?>> {

    T withoutDataManagerCheck();

    T withoutAllFoldersAccessCheck();

    T withoutAuthorizedAccessCheck();

    T withoutAccessCheck(long folderId);

    T withoutFolderResolveCheck(long folderId);

    T withCompleteListener(CommandCompleteCallback callback);

    T withCustomProfile(MailboxProfile profile);

    T withPermissionCheck(Permission permission);

    T withFolderAccessCheck(long folderId);

    T withAccessCallBack(AccessCallBackHolder accessCallBack);

    T withPendingAccessCheck(long folderId);

    T withSingleCommandCompleteListener(SingleCompletionListener listener);

    void performChecks() throws AccessibilityException;

    T doAction(AccessAction action) throws AccessibilityException;

    /**
     * Work handed to doAction; it may itself throw AccessibilityException.
     */
    public interface AccessAction {
        void run() throws AccessibilityException;
    }

    T withoutPinAccessCheck();
}
