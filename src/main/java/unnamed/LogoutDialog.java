/*
 * Asks the user to confirm signing out of the current account. The confirmation text is formatted
 * with the profile login taken from the CommonDataManager fetched on attach. A positive answer
 * requests logout through the data manager, with the host activity as listener, and logs an
 * analytics event.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "ExitDialog", logLevel = Level.D)
public class LogoutDialog extends RepeatDialogFragment {

	private CommonDataManager dataManager;

	public static LogoutDialog newInstance() {
		LogoutDialog fragment = new LogoutDialog();
		// Empty string, 0L, then the title and message resources. getMessageText reads the message
		// resource back under the "message" key.
		fragment.setArguments(createArguments("", 0L, R.string.mapp_exit, R.string.mapp_exit_confirm));
		return fragment;
	}

	@Override
	protected String getMessageText() {
		int messageRes = getArguments().getInt("message");
		// The message resource must take one format argument, filled with the login. dataManager
		// is set in onAttach, so this must run after attach.
		return getString(messageRes, dataManager.getMailboxContext().getProfile().getLogin());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Looked up from the attaching activity; getMessageText and logout both depend on it.
		dataManager = CommonDataManager.from(activity);
	}

	@Override
	protected void onPositiveClick() {
		logout();
	}

	@Override
	public boolean isShowAgainEnabled() {
		return false;
	}

	@Analytics
	private void logout() {
		// The host activity is cast to LogoutLastAccountListener, so an activity that does not
		// implement it fails here with ClassCastException.
		dataManager.requestLogout((DataManager.LogoutLastAccountListener) getActivity());

		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new DetachedContext();
		}

		// The sign-out event is logged with no parameters, and only when an activity context is
		// available.
		LinkedHashMap<String, String> params = new LinkedHashMap<>();

		if (!(context instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).log("Sign_Out_Action", params);
		}
	}
}
