/*
 * Holds the Android Context given at construction and returns it unchanged when asked.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;

public class MigrationWithContext {
    private final Context mContext;

    public MigrationWithContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
