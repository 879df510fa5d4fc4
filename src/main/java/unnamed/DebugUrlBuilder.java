/*
 * Builds an account's debug-mode URL. The scheme and host resource ids go to AvatarUrlConfig, and
 * this class appends device query parameters.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.deviceinfo.DeviceInfo;

import tormail.mail.ru.R;

public class DebugUrlBuilder extends AvatarUrlConfig {

	private final Context context;

	public DebugUrlBuilder(Context context, String login) {
		super(context, login, R.string.logdebugmode_default_scheme, R.string.logdebugmode_default_host);
		this.context = context;
	}

	@Override
	public void appendQueryParams(Uri.Builder builder) {
		// Four fixed parameters, including the device id, are appended first. Whatever
		// getQueryParams derives from the same DeviceInfo is appended after them.
		DeviceInfo deviceInfo = DeviceInfo.from(context);
		builder.appendQueryParameter("mp", "android")
			.appendQueryParameter("mmp", "mail")
			.appendQueryParameter("DeviceID", deviceInfo.getDeviceId())
			.appendQueryParameter("client", "mobile");
		getQueryParams(deviceInfo).appendQueryParameters(builder);
	}
}
