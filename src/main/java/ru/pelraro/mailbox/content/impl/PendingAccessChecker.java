/*
 * Collects the access checks for an entity loader and runs them together in executeChecks: data
 * manager state, permissions, PIN, authorized access and then folder access. Folder ids come from
 * a permanent set and a pending set, minus an exception set. They are resolved to folders lazily,
 * and the resolved list is cached until one of those sets changes. Only the pending ids are
 * dropped after each run; the permanent ids, permissions and disable flags persist across runs.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;

/**
 * Holds all accumulated pending checks for current entity loader.
 * Entity loader's "load" internal method should declare which checks are needed.
 */
class PendingAccessChecker extends MailboxAccessChecker {
    /**
     * Turns folder ids into folders; an id that resolves to null is left out of the check.
     */
    final private FolderResolver mFolderResolver;

    /**
     * Folder ids checked on every run until this checker is discarded.
     */
    private Set<Long> mFoldersToCheck = new HashSet<>();

    /**
     * Folder ids checked on the next run only, then cleared by deletePendingChecks.
     */
    private Set<Long> mPendingFoldersCheck = new HashSet<>();

    /**
     * Ids removed from the combined set even when they appear in either of the other two.
     */
    private Set<Long> mFoldersCheckExceptions = new HashSet<>();

    private List<MailBoxFolder> mResolvedFolders = new ArrayList<>();

    private List<Permission> mPermissionsToCheck = new ArrayList<>();

    /**
     * True means mResolvedFolders must be rebuilt; it starts true so the first folder check
     * resolves the ids.
     */
    private boolean mResolvedFoldersCacheDirty = true;

    private boolean mCheckForAuthorizedAccess = true;

    private boolean mCheckForPinAccess = true;

    private boolean mCheckFolders = true;

    private boolean mCheckDataManagerState = true;

    public PendingAccessChecker(Context context, MailboxContext mailboxContext, DataManager dataManager, FolderResolver folderResolver) {
        super(context, mailboxContext, dataManager);
        mFolderResolver = folderResolver;
    }

    void disableAuthorizedAccessCheck() {
        mCheckForAuthorizedAccess = false;
    }

    void disablePinAccessCheck() {
        mCheckForPinAccess = false;
    }

    public void disableAllFoldersAccessCheck() {
        mCheckFolders = false;
    }

    void disableDataManagerCheck(){
        mCheckDataManagerState = false;
    }

    @Override
    protected void setMailboxContext(MailboxContext mailboxContext) {
        super.setMailboxContext(mailboxContext);
        // Switching the mailbox context turns the authorized-access check back on, even if it was
        // disabled for the previous context.
        mCheckForAuthorizedAccess = true;
    }

    /**
     * @param folderIds folder ids to check access for
     */
    public PendingAccessChecker addFolderAccessCheck(long... folderIds) {
        for (long folderId : folderIds) {
            mFoldersToCheck.add(folderId);
        }
        mResolvedFoldersCacheDirty = true;
        return this;
    }

    public PendingAccessChecker addPendingFolderAccessCheck(long... folderIds) {
        for (long folderId : folderIds) {
            mPendingFoldersCheck.add(folderId);
        }
        mResolvedFoldersCacheDirty = true;
        return this;
    }

    public PendingAccessChecker skipFolderAccessCheck(long folderId) {
        mFoldersCheckExceptions.add(folderId);
        mResolvedFoldersCacheDirty = true;
        return this;
    }

    public PendingAccessChecker addPermissionCheck(Permission permission) {
        mPermissionsToCheck.add(permission);
        return this;
    }

    /**
     * After check all pending checks are invalidated
     */
    public void executeChecks() throws AccessibilityException {
        // The finally block clears the pending ids even when a check throws, so a failed load does
        // not carry its folder ids into the next run.
        try {
            performChecks();
        } finally {
            deletePendingChecks();
        }
    }

    private void performChecks() throws AccessibilityException {
        // Checks run in this order and the first one to throw stops the rest, so later checks are
        // skipped once an earlier one fails.
        if (mCheckDataManagerState){
            checkDataManagerAccess();
        }
        if (mPermissionsToCheck != null) {
            checkPermissions(mPermissionsToCheck);
        }
        if (mCheckForPinAccess) {
            checkPinAccess();
        }
        if (mCheckForAuthorizedAccess) {
            super.checkAuthorizedAccess();
        }
        if (mCheckFolders) {
            checkFolders();
        }
    }

    private void checkFolders() throws AccessibilityException {
        // Rebuilds only after a set has changed. For example, permanent {1, 2}, pending {3} and
        // exceptions {2} resolve folders 1 and 3.
        if (mResolvedFoldersCacheDirty) {
            mResolvedFolders.clear();
            if (hasFoldersToCheck()) {
                Set<Long> foldersToCheck = new HashSet<>();
                foldersToCheck.clear();
                foldersToCheck.addAll(mFoldersToCheck);
                foldersToCheck.addAll(mPendingFoldersCheck);
                foldersToCheck.removeAll(mFoldersCheckExceptions);
                for (Long folderId : foldersToCheck) {
                    MailBoxFolder folder = mFolderResolver.resolveFolder(folderId);
                    // Ids the resolver cannot find are skipped silently rather than treated as
                    // denied.
                    if (folder != null) {
                        mResolvedFolders.add(folder);
                    }
                }
            }
            // Cleared only after the loop finishes, so if resolveFolder throws, the cache stays
            // dirty and is rebuilt on the next run.
            mResolvedFoldersCacheDirty = false;
        }

        Iterator<MailBoxFolder> iterator = mResolvedFolders.iterator();
        while (iterator.hasNext()) {
            // The base class checks each resolved folder; the first denied folder throws and the
            // remaining ones go unchecked.
            super.checkFolderAccess(iterator.next());
        }
    }

    private boolean hasFoldersToCheck() {
        return !mFoldersToCheck.isEmpty() || !mPendingFoldersCheck.isEmpty();
    }

    private void deletePendingChecks() {
        // The cache is marked dirty only when pending ids existed, so runs that use only permanent
        // ids keep reusing the resolved folders.
        if (!mPendingFoldersCheck.isEmpty()) {
            mPendingFoldersCheck.clear();
            mResolvedFoldersCacheDirty = true;
        }
    }

    public interface FolderResolver {
        MailBoxFolder resolveFolder(long folderId) throws FolderResolveException;
    }
}
