/*
 * Collects signed deltas in three independent Counters, each keyed both by thread in a folder
 * (CounterKey) and by folder id. Callers record changes through add, markSet, markUnset or the
 * move methods. Then hasChanges, collectKeys and collectIds show what needs updating, and
 * getThreadDelta or getFolderDelta read each amount. Several getters return the same counter under
 * different names, so a change made through one is seen through its aliases.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counter changes collected while messages or threads are marked or moved, to be applied to the
 * thread representations and folders afterwards. The primary counter counts messages, the
 * secondary one unread messages and the tertiary one flagged messages; each keeps a delta per
 * thread in a folder and per folder.
 */
public class ChangeBatch {

    private final Counter mPrimary = new Counter();
    private final Counter mSecondary = new Counter();
    private final Counter mTertiary = new Counter();

    public Counter getPrimary() {
        return mPrimary;
    }

    public Counter getSecondary() {
        return mSecondary;
    }

    public Counter getTertiary() {
        return mTertiary;
    }

    /**
     * Same object as getPrimary and getMessagesCounter.
     */
    public Counter getMessageCounter() {
        return mPrimary;
    }

    public Counter getMessagesCounter() {
        return mPrimary;
    }

    /**
     * Same object as getSecondary, getUnreadChanges and getChanges.
     */
    public Counter getUnreadCounter() {
        return mSecondary;
    }

    public Counter getUnreadChanges() {
        return mSecondary;
    }

    public Counter getChanges() {
        return mSecondary;
    }

    /**
     * Same object as getTertiary and getFlagChanges.
     */
    public Counter getFlaggedCounter() {
        return mTertiary;
    }

    public Counter getFlagChanges() {
        return mTertiary;
    }

    public boolean hasChanges() {
        return mPrimary.hasChanges() || mSecondary.hasChanges() || mTertiary.hasChanges();
    }

    /**
     * Every thread and folder pair any counter names.
     */
    public Set<CounterKey> collectKeys() {
        // The linked set keeps first-seen order with the primary keys first. A thread present in
        // several counters appears once, because CounterKey compares by name and folder. Keys
        // whose deltas summed to 0 are still returned.
        Set<CounterKey> keys = new LinkedHashSet<>();
        keys.addAll(mPrimary.mThreadDeltas.keySet());
        keys.addAll(mSecondary.mThreadDeltas.keySet());
        keys.addAll(mTertiary.mThreadDeltas.keySet());
        return keys;
    }

    /**
     * Every folder id any counter names.
     */
    public Object[] collectIds() {
        Set<Long> ids = new LinkedHashSet<>();
        ids.addAll(mPrimary.mFolderDeltas.keySet());
        ids.addAll(mSecondary.mFolderDeltas.keySet());
        ids.addAll(mTertiary.mFolderDeltas.keySet());
        // The array holds boxed Long folder ids; toArray() without a typed argument returns
        // Object[].
        return ids.toArray();
    }

    public static class Counter {
        /**
         * Entries are never removed, so a delta that returns to 0 stays as a key.
         */
        private final Map<CounterKey, Integer> mThreadDeltas = new HashMap<>();
        private final Map<Long, Integer> mFolderDeltas = new HashMap<>();

        /**
         * Adds delta to the thread in the folder and to the folder; a message outside any thread
         * (as IMAP keeps them) counts for the folder only.
         */
        public void add(String threadId, long folderId, int delta) {
            // A null thread id skips the per-thread map; e.g. add(null, 7, 1) changes only folder
            // 7's delta.
            if (threadId != null) {
                CounterKey key = new CounterKey(threadId, folderId);
                Integer threadDelta = mThreadDeltas.get(key);
                // Deltas add up: markSet("t", 5) twice and markUnset("t", 5) once leave both
                // thread t in folder 5 and folder 5 itself at +1. int addition wraps on overflow
                // without error.
                mThreadDeltas.put(key, (threadDelta == null ? 0 : threadDelta) + delta);
            }
            Integer folderDelta = mFolderDeltas.get(folderId);
            mFolderDeltas.put(folderId, (folderDelta == null ? 0 : folderDelta) + delta);
        }

        public void markSet(String threadId, long folderId) {
            add(threadId, folderId, 1);
        }

        public void markUnset(String threadId, long folderId) {
            add(threadId, folderId, -1);
        }

        /**
         * Count items of the thread leave the source folder and arrive in the destination one.
         */
        public void addMove(String threadId, long fromFolderId, long toFolderId, int count) {
            // E.g. addMove("t", 1, 2, 3) gives thread t -3 in folder 1 and +3 in folder 2, and
            // folders 1 and 2 get -3 and +3; a move within one folder nets 0.
            add(threadId, fromFolderId, -count);
            add(threadId, toFolderId, count);
        }

        public void registerMove(String threadId, long fromFolderId, long toFolderId, int count) {
            // Same effect as calling addMove directly.
            addMove(threadId, fromFolderId, toFolderId, count);
        }

        public int getThreadDelta(String threadId, long folderId) {
            Integer delta = mThreadDeltas.get(new CounterKey(threadId, folderId));
            // A missing pair gives 0, and since null thread ids are never stored, asking for a
            // null thread always gives 0.
            return delta == null ? 0 : delta;
        }

        public int getFolderDelta(long folderId) {
            Integer delta = mFolderDeltas.get(folderId);
            return delta == null ? 0 : delta;
        }

        /**
         * Zero entries left behind by changes that cancelled out don't count.
         */
        boolean hasChanges() {
            for (Integer delta : mThreadDeltas.values()) {
                if (delta != 0) {
                    return true;
                }
            }
            // messages outside any thread (IMAP) change the folders only
            for (Integer delta : mFolderDeltas.values()) {
                if (delta != 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A thread in a folder.
     */
    public static class CounterKey {
        private final String mName;
        private final long mFolderId;

        public CounterKey(String name, long folderId) {
            mName = name;
            mFolderId = folderId;
        }

        public String getName() {
            return mName;
        }

        public long getFolderId() {
            return mFolderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CounterKey that = (CounterKey) o;
            // A null name is equal only to another null name with the same folder id.
            return mFolderId == that.mFolderId && (mName != null ? mName.equals(that.mName) : that.mName == null);
        }

        @Override
        public int hashCode() {
            int result = mName != null ? mName.hashCode() : 0;
            // Folds the folder id into 32 bits the same way Long.hashCode does, so equal keys
            // always hash alike.
            return 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
