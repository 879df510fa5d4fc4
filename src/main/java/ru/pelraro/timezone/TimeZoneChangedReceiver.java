/*
 * Handles a broadcast by clearing DateFormatter's cache and then calling refresh, so later
 * formatting does not reuse cached values.
 */
package ru.pelraro.timezone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.DateFormatter;

public class TimeZoneChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DateFormatter.clearCache();
        DateFormatter.refresh();
    }
}
