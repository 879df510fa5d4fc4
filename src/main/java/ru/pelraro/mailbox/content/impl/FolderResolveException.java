/*
 * Reports a folder id that could not be resolved, keeping the id so callers can read it back.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.AccessibilityException;

public class FolderResolveException extends AccessibilityException {
    private static final long serialVersionUID = 8352191107502925307L;

    private final long mId;

    public FolderResolveException(long id) {
        super("Cannot resolve folder with ID " + id);
        mId = id;
    }

    public long getUnresolvedFolderId() {
        return mId;
    }
}
