/*
 * Receiver for each kind of access failure. Each method gets the affected AccessCallBack plus any
 * context, such as permissions, profile, folder or folder id. AccessCallBackHolder relays failures
 * to it.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

public interface AccessibilityErrorDelegate {
    void onPinAccessDenied(AccessCallBack adapter);

    void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions);

    void onDataManagerNotReady(AccessCallBack callBack, DataManager dm);

    void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile);

    void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder mailBoxFolder);

    void onActivityNotResumed(AccessCallBack callBack);

    void onAccessibilityException(AccessCallBack callBack);

    void onCannotResolveFolder(AccessCallBack callBack, long folderId);
}
