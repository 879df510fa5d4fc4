/*
 * Decides on each call whether the cached folder list should be reloaded. A reload is needed when
 * the cache is empty, when FolderStateChecker reports it out of date, or after
 * RELOAD_FOLDERS_PERIOD calls. A reload resets the counter before the increment, so the count
 * restarts at 1.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.FolderStateChecker;

class ReloadFoldersStrategy {
    /**
     * With 20, a reload at count 1 is followed by calls at counts 1 to 19 that return false, and
     * the call made at count 20 forces a reload.
     */
    protected static final int RELOAD_FOLDERS_PERIOD = 20;
    private int mRunCount;

    public boolean needReloadFolders(List<MailBoxFolder> cached) {
        boolean needReloadFolders = cached.size() == 0 || !new FolderStateChecker(cached).isUpToDate() || needPeriodicRefresh();
        if (needReloadFolders) {
            resetCounter();
        }
        // Runs on every call, reload or not, so the counter measures calls since the last reload.
        mRunCount++;
        return needReloadFolders;
    }

    private void resetCounter() {
        mRunCount = 0;
    }

    private boolean needPeriodicRefresh() {
        return (mRunCount >= RELOAD_FOLDERS_PERIOD);
    }
}
