/*
 * Decides on each creation whether to show a rate-the-app prompt and, if so, shows it with yes, no
 * and later buttons. onCreate counts launches in the default shared preferences and tracks a start
 * time measured with SystemClock.elapsedRealtime. It then either shows the dialog and records that
 * it was seen, or dismisses itself without showing anything. Yes opens the store listing and No
 * opens a feedback screen; both log the chosen answer while the fragment is attached.
 * resetRateState rearms the prompt.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.settings.BaseSettingsActivity;

import tormail.mail.ru.R;

public class RateAppDialog extends DialogFragment {

	/**
	 * 180 days in milliseconds, 15,552,000,000; the L suffixes keep the product in long
	 * arithmetic, since int could not hold it.
	 */
	protected static final long DEFAULT_MANDATORY_USAGE_TIME_PERIOD = 180L * 24L * 60L * 60L * 1000L;
	/**
	 * Launch count that must be reached before an automatic prompt is considered.
	 */
	protected static final int MANDATORY_USAGE_NUMBER = 30;
	protected static final String DIALOG_TOKEN_MANUALLY_LAUNCHED = "manual_launch ";
	protected static final String DIALOG_TOKEN_SAW_DIALOG_PERIOD = "saw_rate_dialog";
	protected static final String DIALOG_TOKEN_SHOW_AFTER_UPDATE_PERIOD = "show_dialog_after_update";
	protected static final String DIALOG_TOKEN_TYPE_LAUNCH_NUMBER = "launch_count";
	protected static final String DIALOG_TOKEN_TYPE_DATE_FIRST_LAUNCH = "platform_independent_date_firstlaunch";
	public static final String EXTRA_MANUAL_LAUNCH = "extra_manual_launch";
	private static final String EXTRA_MESSAGE = "extra_message";
	private static final String EXTRA_TITLE = "extra_title";

	public static RateAppDialog newInstance(boolean isManual) {
		RateAppDialog fragment = new RateAppDialog();
		fragment.setArguments(createArguments(isManual));
		return fragment;
	}

	protected static Bundle createArguments(boolean isManual) {
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_MESSAGE, R.string.rate_dialog_message);
		bundle.putInt(EXTRA_TITLE, R.string.rate_dialog_title);
		bundle.putBoolean(EXTRA_MANUAL_LAUNCH, isManual);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The count is incremented before the check, so the creation that finds 29 stored passes
		// with 30.
		long launchCount = sharedPreferences.getLong(DIALOG_TOKEN_TYPE_LAUNCH_NUMBER, 0);
		editor.putLong(DIALOG_TOKEN_TYPE_LAUNCH_NUMBER, ++launchCount);
		long firstLaunchDate = sharedPreferences.getLong(DIALOG_TOKEN_TYPE_DATE_FIRST_LAUNCH, 0);
		if (firstLaunchDate > SystemClock.elapsedRealtime()) {
			firstLaunchDate = firstLaunchDate - SystemClock.elapsedRealtime();
			editor.putLong(DIALOG_TOKEN_TYPE_DATE_FIRST_LAUNCH, firstLaunchDate);
		}
		// A stored 0 means no start time yet, so the current elapsed time becomes the start and
		// the period checks count from now.
		if (firstLaunchDate == 0L) {
			firstLaunchDate = SystemClock.elapsedRealtime();
			editor.putLong(DIALOG_TOKEN_TYPE_DATE_FIRST_LAUNCH, firstLaunchDate);
		}
		boolean shouldShowDialog = shouldShowRateDialog(sharedPreferences, firstLaunchDate, launchCount);
		if (shouldShowDialog) {
			// Showing resets the start time, so the 180-day and settings periods are measured from
			// this showing, and it clears the after-update flag.
			setShowsDialog(true);
			editor.putLong(DIALOG_TOKEN_TYPE_DATE_FIRST_LAUNCH, SystemClock.elapsedRealtime());
			editor.putBoolean(DIALOG_TOKEN_SAW_DIALOG_PERIOD, true);
			editor.putBoolean(DIALOG_TOKEN_SHOW_AFTER_UPDATE_PERIOD, false);
			editor.putBoolean(DIALOG_TOKEN_MANUALLY_LAUNCHED, getArguments().getBoolean(EXTRA_MANUAL_LAUNCH));
		} else {
			// When not showing, the fragment removes itself without a dialog; the preference edits
			// are still applied below.
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
		// apply writes asynchronously, and it runs in both branches, so the launch count is stored
		// whether or not the dialog shows.
		editor.apply();
	}

	@Override
	@Analytics
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new CompatDialog.Builder(getActivity())
				.setMessage(getArguments().getInt(EXTRA_MESSAGE))
				.setTitle(getArguments().getInt(EXTRA_TITLE))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					@Analytics
					public void onClick(DialogInterface dialog, int which) {
						openMarket();
                        // Logged only while the fragment is added; otherwise a placeholder context
                        // makes the check skip logging.
                        ContextWrapper contextOrDetached = isAdded() ? getActivity() : new DetachedContext();
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("Result", String.valueOf("yes"));
                        if (!(contextOrDetached instanceof DetachedContext)) {
                            AnalyticsLogger.from(contextOrDetached).logEvent("RateApp_Result", params);
                        }
                    }
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					@Analytics
					public void onClick(DialogInterface dialog, int which) {
						openFeedback();
                        ContextWrapper contextOrDetached = isAdded() ? getActivity() : new DetachedContext();
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("Result", String.valueOf("No"));
                        if (!(contextOrDetached instanceof DetachedContext)) {
                            AnalyticsLogger.from(contextOrDetached).logEvent("RateApp_Result", params);
                        }
                    }
				}).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
					// Later does nothing beyond closing the dialog, leaving stored state as
					// onCreate wrote it.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).createDialog().asDialog();
        // The view event is logged once per dialog creation, only while attached.
        ContextWrapper contextOrDetached = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(contextOrDetached instanceof DetachedContext)) {
            AnalyticsLogger.from(contextOrDetached).logEvent("RateApp_View", params);
        }
        return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	private void openFeedback() {
		Intent intent = new Intent(getString(R.string.action_feedback));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
	}

	private boolean shouldShowRateDialog(SharedPreferences prefs, long firstLaunchDate, long launchCount) {
		boolean result = false;
		// A manual launch always shows. Otherwise a stored manual launch blocks automatic prompts,
		// and at least 30 launches are required. After that, any of three cases shows the prompt:
		// never seen, 180 days since the start time, or the after-update flag with the settings
		// period elapsed. && binds tighter than ||, so the settings period counts only when the
		// flag is set.
		if (getArguments().getBoolean(EXTRA_MANUAL_LAUNCH)) {
			result = true;
		} else if (!wasManualLaunch(prefs) && launchCount >= MANDATORY_USAGE_NUMBER) {
			boolean sawRateDialog = sawRateDialog(prefs);
			boolean showAfterUpdate = showAfterUpdate(prefs);
			if (!sawRateDialog || SystemClock.elapsedRealtime() >= firstLaunchDate + DEFAULT_MANDATORY_USAGE_TIME_PERIOD || showAfterUpdate && SystemClock.elapsedRealtime() >= firstLaunchDate + BaseSettingsActivity.getRateDialogPeriod(getActivity().getApplicationContext())) {
				result = true;
			}
		}
		return result;
	}

	private boolean sawRateDialog(SharedPreferences prefs) {
		return prefs.getBoolean(DIALOG_TOKEN_SAW_DIALOG_PERIOD, false);
	}

	private boolean showAfterUpdate(SharedPreferences prefs) {
		return prefs.getBoolean(DIALOG_TOKEN_SHOW_AFTER_UPDATE_PERIOD, false);
	}

	private boolean wasManualLaunch(SharedPreferences prefs) {
		return prefs.getBoolean(DIALOG_TOKEN_MANUALLY_LAUNCHED, false);
	}

	private void openMarket() {
		String name = getString(R.string.package_name);
		PackageRequests.PackageRequestFactory pkg = PackageRequests.create(getActivity());
		Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name));
		// A failed query falls back to an empty list, which counts as no store app and sends the
		// user to the web listing through a chooser.
		List<?> resolveInfos = (List<?>) pkg.queryActivities(mainIntent, 0).returnOnError(Collections.emptyList()).get();
		int size = resolveInfos.size();
		boolean isPlayMarketInstalled = size > 0;
		if (isPlayMarketInstalled) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
		} else {
			Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + name));
			urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(Intent.createChooser(urlIntent, "Choose"));
		}
	}

	public static void resetRateState(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(DIALOG_TOKEN_TYPE_LAUNCH_NUMBER, 0);
		// Resetting zeroes the launch count, so 30 more launches are needed, and sets the
		// after-update flag so the settings period can apply. The saw-dialog flag and the start
		// time keep their values.
		editor.putBoolean(DIALOG_TOKEN_SHOW_AFTER_UPDATE_PERIOD, true);
		editor.putBoolean(DIALOG_TOKEN_MANUALLY_LAUNCHED, false);
		editor.apply();
	}

}
