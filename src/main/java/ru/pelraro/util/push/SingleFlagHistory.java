/*
 * Persists one availability flag per key in a private preferences file named after the package.
 * hasRecord tells a never-stored key apart from a stored false, since wasAvailableLastTime returns
 * false for both; apply writes in the background.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.SharedPreferences;

public class SingleFlagHistory implements DefaultPushUpdater.PushHistory {
    private final String mKey;
    private final SharedPreferences mPreferences;

    public SingleFlagHistory(Context context, String key) {
        mKey = key;
        mPreferences = context.getSharedPreferences(context.getPackageName() + ".push_availability", Context.MODE_PRIVATE);
    }

    @Override
    public boolean hasRecord() {
        return mPreferences.contains(mKey);
    }

    @Override
    public boolean wasAvailableLastTime() {
        return mPreferences.getBoolean(mKey, false);
    }

    @Override
    public void storeCurrentState(boolean availability) {
        mPreferences.edit().putBoolean(mKey, availability).apply();
    }
}
