/*
 * Registers each cleaner under the schema version it applies from. So getCleaner(50) returns the
 * AttachLinksCleaner, and every version from 89 up gets Cleaner89.
 */
package ru.pelraro.mailbox.content.migration;

public class CleanUpFactory extends AbstractCleanUpFactory {

    public static final int FIRST_DATABASE_CLEANUP_VERSION = 1;

    public CleanUpFactory() {
        addEntry(FIRST_DATABASE_CLEANUP_VERSION, new BasicCleaner());
        addEntry(AttachLinksCleaner.SCHEME_VERSION, new AttachLinksCleaner());
        addEntry(AttachCloudCleaner.SCHEME_VERSION, new AttachCloudCleaner());
        addEntry(Cleaner55.SCHEME_VERSION, new Cleaner55());
        addEntry(Cleaner89.SCHEME_VERSION, new Cleaner89());
    }
}
