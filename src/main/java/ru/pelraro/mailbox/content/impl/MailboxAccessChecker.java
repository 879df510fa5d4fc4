/*
 * Runs mailbox access checks as a fluent chain. Each check method builds one access object (auth,
 * folder, PIN, permissions or data manager), calls its checkAccess, and returns this, so a chain
 * stops at the first check that throws AccessibilityException. The Context and DataManager are
 * fixed at construction, while the MailboxContext used by the auth and folder checks can be
 * swapped through setMailboxContext.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.PinAccess;

public class MailboxAccessChecker {

    private final Context mContext;

    private final DataManager mDataManager;

    /**
     * Not final because setMailboxContext replaces it; checks read it at call time, so a swap
     * affects only checks run afterwards.
     */
    private MailboxContext mMailboxContext;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext, DataManager dataManager) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mDataManager = dataManager;
    }

    void setMailboxContext(MailboxContext context) {
        mMailboxContext = context;
    }

    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        new AuthAccess(mContext, mMailboxContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkFolderAccess(MailBoxFolder... folders) throws AccessibilityException {
        // Null entries are skipped and an empty argument list checks nothing; folders are checked
        // in order, one FolderAccess each.
        for (MailBoxFolder folder : folders) {
            if (folder != null) {
                new FolderAccess(mMailboxContext, folder).checkAccess();
            }
        }
        return this;
    }

    public MailboxAccessChecker checkPinAccess() throws AccessibilityException {
        new PinAccess(mContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkPermissions(Permission... permissions) throws AccessibilityException {
        return checkPermissions(Arrays.asList(permissions));
    }

    public MailboxAccessChecker checkPermissions(List<Permission> permissions) throws AccessibilityException {
        new PermissionAccess(mContext, permissions).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkDataManagerAccess() throws AccessibilityException {
        new DataManagerAccess(mDataManager).checkAccess();
        return this;
    }
}
