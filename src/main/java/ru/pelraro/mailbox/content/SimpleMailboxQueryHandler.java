/*
 * An AsyncQueryHandler bound to the given ContentResolver that adds no query or completion
 * handling of its own.
 */
package ru.pelraro.mailbox.content;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

public class SimpleMailboxQueryHandler extends AsyncQueryHandler {
    private final Object mLock = new Object();

    public SimpleMailboxQueryHandler(ContentResolver cr) {
        super(cr);
    }

}
