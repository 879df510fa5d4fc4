/*
 * Stores a requested flag per permission name in the private preferences file named permissions;
 * unknown permissions read as false.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionAccessHistoryImpl implements PermissionAccess.History {

    private SharedPreferences mPreferences;

    public PermissionAccessHistoryImpl(Context context) {
        mPreferences = context.getSharedPreferences("permissions", Context.MODE_PRIVATE);
    }

    @Override
    public boolean wasRequested(Permission permission) {
        return mPreferences.getBoolean(permission.getName(), false);
    }

    @Override
    public void notifyRequested(Permission permission) {
        // apply writes to disk asynchronously, but the in-memory preferences see the flag at once.
        mPreferences.edit().putBoolean(permission.getName(), true).apply();
    }

}
