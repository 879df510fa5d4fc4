/*
 * Same cleanup as Cleaner55, except the simple attachment delete targets mails_attachments instead
 * of mais_attachments.
 */
package ru.pelraro.mailbox.content.migration;

import android.support.annotation.NonNull;

public class Cleaner89 extends Cleaner55 {

    public static final int SCHEME_VERSION = 89;

    @NonNull
    @Override
    protected String getAttachTableName() {
        return "mails_attachments";
    }
}
