/*
 * Listens for connectivity broadcasts and turns each one into a WIFI, MOBILE or NONE state, which
 * it passes to the subclass's onNetworkStateChanged. When a network is connected, it first
 * enqueues a SendAppStartCommand through RequestArbitor. A "test_network_state" preference
 * overrides the detected state unless it is set to "disabled". Changing that preference reports
 * the new override at once through the same callback.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

import unnamed.SendAppStartCommand;

public abstract class NetworkStateReceiver extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String DISABLED = "disabled";

	public NetworkStateReceiver(Context context)
	{
		// Registering here means each instance hears preference changes from construction on, so
		// an override can be reported before any broadcast arrives.
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkInfo networkInfo = getNetworkInfo(context);
		if (networkInfo != null && networkInfo.isConnected()) {
			RequestArbitor.from(context.getApplicationContext()).enqueue(new SendAppStartCommand(context, null));
		}
		// The state is reported on every broadcast, connected or not; a present but disconnected
		// network maps to NONE.
		onNetworkStateChanged(getNetworkState(context, (networkInfo != null && networkInfo.isConnected()) ? networkInfo : null));
	}

	public static NetworkState getNetworkState(Context context, NetworkInfo networkInfo)
	{
		// The preference override wins over the real network. Only with no override is the network
		// type inspected, so any connected type other than Wi-Fi counts as MOBILE.
		NetworkState networkState = getNetworkStateOverride(context);
		if (networkState == null) {
			networkState = (networkInfo == null) ? NetworkState.NONE : ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ? NetworkState.WIFI :
					NetworkState.MOBILE);
		}
		return networkState;
	}

	@Nullable
	private static NetworkState getNetworkStateOverride(Context context)
	{
		return getNetworkStateFromPref(PreferenceManager.getDefaultSharedPreferences(context));
	}

	@Nullable
	private static NetworkState getNetworkStateFromPref(SharedPreferences preferences)
	{
		String stateName = preferences.getString("test_network_state", DISABLED);
		// Any stored value other than "disabled" must be an exact NetworkState name, since valueOf
		// throws IllegalArgumentException otherwise.
		return DISABLED.equals(stateName) ? null : NetworkState.valueOf(stateName);
	}

	public static NetworkInfo getNetworkInfo(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when no network is active, which onReceive and getNetworkState treat as
		// NONE.
		return connectivityManager.getActiveNetworkInfo();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ("test_network_state".equals(key)) {
			NetworkState networkState = getNetworkStateFromPref(sharedPreferences);
			// Switching the preference back to "disabled" gives null and reports nothing. The real
			// state is reported again only on the next broadcast.
			if (networkState != null) {
				onNetworkStateChanged(networkState);
			}
		}
	}

	public abstract void onNetworkStateChanged(NetworkState networkState);

	public enum NetworkState
	{
		WIFI, MOBILE, NONE
	}

}
