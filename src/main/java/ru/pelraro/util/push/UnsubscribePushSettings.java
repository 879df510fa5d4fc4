/*
 * Describes an unsubscribe request whose POST parameters, marked with @Param, are the fixed
 * application name and the push token; everything else comes from MultiAccountSettings. Equality
 * and the hash look only at the token, so two instances with the same token are equal whatever
 * their accounts or filters, and a null token hashes to 0.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;

public class UnsubscribePushSettings extends MultiAccountSettings {
	@Param(name = "application", method = HttpMethod.POST)
	private static final String APP_NAME = "mail";

	@Param(name = "token", method = HttpMethod.POST)
	private final String mPushToken;

	public UnsubscribePushSettings(MailboxContext context, Context applicationContext, boolean isInstruction,
	                               String pushToken, List<MailboxProfile> accounts, FilterAccessor filters) {
		super(context, applicationContext, isInstruction, pushToken, accounts, filters);
		mPushToken = pushToken;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		// Example: token abc prints as token:abc , application:mail, and a null token prints as
		// token:null.
		stringBuilder.append(String.format("token:%s , ", mPushToken));
		stringBuilder.append(String.format("application:%s", APP_NAME));
		return stringBuilder.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UnsubscribePushSettings)) {
			return false;
		}
		UnsubscribePushSettings that = (UnsubscribePushSettings) o;
		return !(mPushToken != null ? !mPushToken.equals(that.mPushToken) : that.mPushToken != null);
	}

	@Override
	public int hashCode() {
		int result = mPushToken != null ? mPushToken.hashCode() : 0;
		result = 0 + result;
		return result;
	}

}
