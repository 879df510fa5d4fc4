/*
 * Provides a push transport that does nothing. It reports itself as unavailable and not
 * user-recoverable, has no current or expired token, fails every register() call, and does nothing
 * on clear, unregister or recovery. The object is its own availability result, so
 * getAvailability() returns this same instance, and its isAvailable() and isUserRecoverable() both
 * return false.
 */
package ru.pelraro.util.push.stub;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.util.push.PushMessagesTransport;

public class StubbedPushMessagesTransport extends PushMessagesTransport implements PushMessagesTransport.AvailabilityCheckResult {

	public StubbedPushMessagesTransport(Context context) {
		super(context);
	}
	
	@Override
	public AvailabilityCheckResult getAvailability() {
		return this;
	}

	@Override
	@Nullable
	public String getToken() {
		return null;
	}
	
	@Override
	@Nullable
	public String getExpiredToken() {
		return null;
	}

	@Override
	public void clearToken() {
		
	}

	@Override
	public boolean register() {
		return false;
	}

	@Override
	public void unregister() {
		
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public boolean isUserRecoverable() {
		return false;
	}
	
	@Override
	public void showUserRecoveryNotification(Context context) {
		
	}
}
