/*
 * Turns battery broadcasts into a LOW or HIGH state and passes it to the subclass through
 * onBatteryStateChanged. The low and okay actions map straight across, and a battery-changed
 * broadcast is judged by its charge fraction.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "BatteryStateReceiver")
public abstract class BatteryStateReceiver extends BroadcastReceiver {

	public static enum BatteryState {
		LOW, HIGH
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
			onBatteryStateChanged(BatteryState.LOW);
		} else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
			onBatteryStateChanged(BatteryState.HIGH);
		} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// The cast to float keeps the division from truncating to 0. A fraction below 0.2 is
			// LOW: level 15 of scale 100 gives 0.15, so LOW, and level 20 gives exactly 0.2, so
			// HIGH. If both extras are missing, -1 / -1 gives 1.0, so HIGH.
			if ((float) intent.getIntExtra("level", -1) / intent.getIntExtra("scale", -1) < 0.2F) {
				onBatteryStateChanged(BatteryState.LOW);
			} else {
				onBatteryStateChanged(BatteryState.HIGH);
			}
		}
	}

	public abstract void onBatteryStateChanged(BatteryState batteryState);
}
