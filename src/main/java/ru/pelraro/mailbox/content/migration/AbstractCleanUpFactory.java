/*
 * Keeps a registry of Cleaner objects ordered by schema version, and for a requested version
 * returns the cleaner registered at the greatest version not above it. Subclasses fill the
 * registry through addEntry. getCleaner then does a floor lookup on a TreeSet whose entries
 * compare and match by version alone, so the cleaner stored in an entry plays no part in ordering.
 */
package ru.pelraro.mailbox.content.migration;

import java.util.TreeSet;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractCleanUpFactory")
public abstract class AbstractCleanUpFactory {

    private TreeSet<CleanUpEntry> mEntries = new TreeSet<CleanUpEntry>();

    /**
     * Because entries are equal whenever their versions match, a second addEntry at an already
     * registered version is ignored by TreeSet.add, and the first cleaner stays.
     */
    protected void addEntry(int version, Cleaner cleaner) {
        mEntries.add(new CleanUpEntry(version, cleaner));
    }

    public Cleaner getCleaner(int version) {
        if (version < 0) {
            throw new IllegalArgumentException("Version is negative. Version = " + version);
        }
        // the cleaner registered for the greatest version not above the requested one
        CleanUpEntry entry = new CleanUpEntry(version, null);
        // floor compares by version only, so the probe's null cleaner is harmless. With entries at
        // 1, 48 and 52, a request for 50 yields the 48 cleaner; a request for 0 yields null.
        CleanUpEntry res = mEntries.floor(entry);
        return res == null ? null : res.getCleaner();
    }

    static class CleanUpEntry implements Comparable<CleanUpEntry> {

        private final int mVersion;
        private final Cleaner mCleaner;

        CleanUpEntry(int version, Cleaner cleaner) {
            mVersion = version;
            mCleaner = cleaner;
        }

        public Cleaner getCleaner() {
            return mCleaner;
        }

        public int getVersion() {
            return mVersion;
        }

        @Override
        public int compareTo(CleanUpEntry other) {
            return mVersion - other.mVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CleanUpEntry)) {
                return false;
            }

            CleanUpEntry that = (CleanUpEntry) o;

            if (mVersion != that.mVersion) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return mVersion;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("CleanUpEntry{");
            sb.append("mVersion=").append(mVersion);
            sb.append(", mCleaner=").append(mCleaner);
            sb.append('}');
            return sb.toString();
        }
    }
}
