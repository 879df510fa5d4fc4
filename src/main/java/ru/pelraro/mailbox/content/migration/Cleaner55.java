/*
 * Runs the AttachCloudCleaner chain, but matches kept contents to messages by account instead of
 * id.
 */
package ru.pelraro.mailbox.content.migration;

public class Cleaner55 extends AttachCloudCleaner {

    public static final int SCHEME_VERSION = 55;

    @Override
    protected String getForeignKeyColumn() {
        return "account";
    }
}
