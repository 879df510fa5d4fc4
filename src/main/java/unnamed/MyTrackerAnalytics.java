/*
 * Sends analytics to the MyTracker SDK. The constructor creates the tracker with an app id taken
 * from resources, then sets its parameters, including the names of accounts of this app's account
 * type, and only then initializes it. Events are forwarded unchanged, and activity start and stop
 * are reported to the SDK.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

import java.util.Map;

import ru.pelraro.auth.Authenticator;

import tormail.mail.ru.R;

public class MyTrackerAnalytics extends DeviceParamsAnalytics {

	private final Context context;

	public MyTrackerAnalytics(Application application) {
		this.context = application.getApplicationContext();
		MyTracker.createTracker(context.getResources().getString(R.string.adman_install_tracker_app_id),
				context.getApplicationContext());
		// Runs after createTracker because it reads the tracker's parameters from the SDK, and
		// before initTracker.
		registerTrackerParams();
		MyTracker.setDebugMode(false);
		MyTracker.initTracker();
	}

	@Override
	public void trackEvent(String eventId, Map<String, String> params) {
		MyTracker.trackEvent(eventId, params);
	}

	@Override
	public void onStart(Context context) {
		// Casts to Activity, so this must be called with an activity; any other context throws
		// ClassCastException, and onStop does the same.
		MyTracker.onStartActivity((Activity) context);
	}

	@Override
	public void onStop(Context context) {
		MyTracker.onStopActivity((Activity) context);
	}

	private void registerTrackerParams(){
		MyTrackerParams trackerParams = MyTracker.getTrackerParams();
		trackerParams.setDefaultVendorAppPackage();
		trackerParams.setTrackingLaunchEnabled(true);
		trackerParams.setEmails(collectAccountEmails());
	}

	private String[] collectAccountEmails(){
		// Account names come back in the order the authenticator gives them; with no such accounts
		// the array is empty.
		Account[] emailAccounts = Authenticator.get(context).getAccountsByType("tormail.pelraro.ru");
		String[] result = new String[emailAccounts.length];
		for(int i = 0; i < emailAccounts.length; i++){
			result[i] = emailAccounts[i].name;
		}
		return result;
	}
}
