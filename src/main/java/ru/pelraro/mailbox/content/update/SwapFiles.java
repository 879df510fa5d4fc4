/*
 * Exchanges two files with three renames through a backup path, recording each rename that
 * succeeds so a failure can be undone in reverse order. For a.db and swap_db, the steps are a.db
 * to a.db.bck, then swap_db to a.db, then a.db.bck to swap_db.
 */
package ru.pelraro.mailbox.content.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwapFiles {
    protected static final String BACKUP_EXT = ".bck";

    /**
     * On failure it tries a rollback, and if that also fails it deletes the files at both ends of
     * every recorded action; it returns false either way.
     */
    public boolean swapFiles(String fromFile, String toFile) {
        SwapResult result =  swapFilesImpl(fromFile, toFile);
        if (result.isOk()) {
            return true;
        }
        boolean failed = !result.rollback();
        if (failed) {
            result.cleanUp();
        }
        return false;
    }

    protected List<SwapAction> buildActions(String fromFile, String toFile) {
        String backupFileName = fromFile + BACKUP_EXT;
        List<SwapAction> actions = new ArrayList<>();
        actions.add(buildAction(fromFile, backupFileName));
        actions.add(buildAction(toFile, fromFile));
        actions.add(buildAction(backupFileName, toFile));
        return actions;
    }

    protected SwapAction buildAction(String from, String to) {
        return new SwapAction(from, to);
    }

    /**
     * Stops at the first failed rename, which is not recorded. If the second step fails, only the
     * first is undone, renaming a.db.bck back to a.db.
     */
    protected SwapResult swapFilesImpl(String fromFile, String toFile) {
        List<SwapAction> actions = buildActions(fromFile, toFile);
        SwapResult result = new SwapResult();

        for (SwapAction action : actions) {
            if (!action.swap()) {
                return result.setResult(false);
            } else {
                result.addSuccessAction(action);
            }
        }
        return result.setResult(true);
    }

    public static class SwapResult {
        private boolean mResult;
        private List<SwapAction> mActionList = new ArrayList<>();

        protected SwapResult() {
        }

        public SwapResult setResult(boolean result) {
            mResult = result;
            return this;
        }

        /**
         * Returns a reversed copy, so the latest rename is undone first and mActionList keeps its
         * order.
         */
        protected List<SwapAction> getActionsForRollback() {
            ArrayList<SwapAction> actions = new ArrayList<>(mActionList);
            Collections.reverse(actions);
            return actions;
        }

        public boolean isOk() {
            return mResult;
        }

        public void addSuccessAction(SwapAction action) {
            mActionList.add(action);
        }

        /**
         * Stops at the first undo that fails and leaves the earlier renames in place.
         */
        public boolean rollback() {
            for (SwapAction action : getActionsForRollback()) {
                if (!action.rollback()) {
                    return false;
                }
            }
            return true;
        }

        public void cleanUp() {
            for (SwapAction action : getActionsForRollback()) {
                action.cleanup();
            }
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<SwapAction> getActions() {
            return mActionList;
        }
    }
}
