/*
 * Lists the device's valid mail accounts and lets the user end an account's sessions. Tapping an
 * account while online opens TerminateSessionsDialog with this fragment as its target. An OK
 * result carrying the login sends a TerminateSessionEvent through the data manager. On success the
 * list is rebuilt, the matching system account is removed and a toast confirms it. On failure a
 * toast explains the error and an analytics error event is logged.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "SecuritySettingsFragment")
public class SecuritySettingsFragment extends AbstractAccessFragment {

	private static String terminateSessionsTag = "TERMINATE_SESSIONS_TAG";
	protected CommonDataManager dataManager;
	private AccountListAdapter accountsAdapter;
	private ChooseAccountActivity.VisibilityController visibilityController;
	private AccountManagerWrapper authenticator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataManager = CommonDataManager.from(getActivity());
		authenticator = Authenticator.from(getContext());
		// SMS mode supplies the permissions text for the footer and is also passed to the account
		// adapter.
		visibilityController = ChooseAccountActivity.VisibilityController.SMS;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.security_settings_fragment, container, false);

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.security);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		ListView accountsList = (ListView) rootView.findViewById(R.id.accounts_list);
		// Footer text is the tap hint, a blank line, then the permissions text.
		String footerStr = getString(R.string.tap_to_terminate)
				+ "\n\n" + visibilityController.getPermissionsStr(getActivity());

		int marginBottom = getResources().getDimensionPixelSize(R.dimen.account_security_footer_margin);
		View footer = ChooseAccountActivity.createFooterView(getActivity(), footerStr, marginBottom);
		setupAccountList(accountsList, footer);

		return rootView;
	}

	/**
	 * Only profiles that pass isValid against the authenticator are shown. If none pass, the list
	 * shows only the footer.
	 */
	private List<MailboxProfile> getValidProfiles() {
		List<MailboxProfile> profiles = new ArrayList<MailboxProfile>();
		for (MailboxProfile profile : dataManager.getAccounts()) {
			if (profile.isValid(authenticator)) {
				profiles.add(profile);
			}
		}
		return profiles;
	}

	private void setupAccountList(ListView accountsList, View footer) {
		AccountListAdapter.ProfileClickListener clickListener = new AccountListAdapter.ProfileClickListener() {
			@Override
			public void onProfileClicked(MailboxProfile profile) {
				// The network is checked at tap time, so an offline tap shows a toast and no
				// dialog.
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					showTerminateDialog(profile.getLogin());
				} else {
					Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
				}
			}
		};
		accountsAdapter = new AccountListAdapter(getActivity(), getValidProfiles(), clickListener, visibilityController);
		// The footer is added before setAdapter because older Android versions throw if it is
		// added afterwards.
		accountsList.addFooterView(footer);
		accountsList.setAdapter(accountsAdapter);
	}

	private void showTerminateDialog(String login) {
		final TerminateSessionsDialog dialog = TerminateSessionsDialog.newInstance(login);
		// Makes the dialog report back to onRequestResult with TERMINATE_SESSIONS.
		dialog.setRequestTarget(this, RequestCode.TERMINATE_SESSIONS);
		dialog.show(getFragmentManager(), terminateSessionsTag);
	}

	@Override
	public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
		// Only an OK result from the terminate dialog acts, and its data must carry EXTRA_PROFILE.
		// super is called for every result.
		if (requestCode == RequestCode.TERMINATE_SESSIONS && resultCode == Activity.RESULT_OK) {
			final String login = data.getStringExtra("EXTRA_PROFILE");
			terminateSession(login);
		}
		super.onRequestResult(requestCode, resultCode, data);
	}

	@Analytics
	private void terminateSession(String login) {
		// The terminate result arrives later through onTerminateResult. Analytics is logged right
		// away if the fragment is attached.
		onAccessEvent(new TerminateSessionEvent(this, login));
		ContextWrapper activity;
		if (isAdded()) {
			activity = getActivity();
		} else {
			activity = new DetachedContext();
		}
		Map<String, String> map = new LinkedHashMap<>();
		map.put("Action", String.valueOf("Terminate"));
		// events are only sent while the fragment is attached
		if (!(activity instanceof DetachedContext)) {
			AnalyticsLoggerProvider.from(activity).logEvent("Security_Action", map);
		}
	}

	public void refreshAccounts() {
		// Invalidation makes the list drop its current views and rebind from the new profiles.
		accountsAdapter.setProfiles(getValidProfiles());
		accountsAdapter.notifyDataSetInvalidated();
	}

	private void onTerminateResult(String login, CommandStatus<?> resultStatus) {
		if (StatusUtils.statusOK(resultStatus)) {
			refreshAccounts();

			String accountType = "tormail.pelraro.ru";

			// Removes the system account with this login and the app's fixed account type.
			// getActivity is non-null here because the event calls in only while the fragment is
			// added.
			Account account = new Account(login, accountType);
			((MailApplication)getActivity().getApplicationContext()).getAccountManagerWrapper().removeAccount(account, "ru.pelraro", null, getActivity(), null, null);

			Toast.makeText(getActivity(), R.string.terminate_sessions_success, Toast.LENGTH_SHORT).show();
		} else {
			handleTerminateError(resultStatus);
		}
	}

	@Analytics
	private void handleTerminateError(CommandStatus<?> resultStatus) {
		// A retry-limit failure shows the timeout message, and every other failure shows the
		// generic error. The status is logged as its String.valueOf text, so a null status is
		// logged as "null".
		if (resultStatus instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
			Toast.makeText(getActivity(), R.string.network_error_timeout, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), R.string.terminate_sessions_error, Toast.LENGTH_SHORT).show();
		}
		ContextWrapper activity;
		if (isAdded()) {
			activity = getActivity();
		} else {
			activity = new DetachedContext();
		}
		Map<String, String> map = new LinkedHashMap<>();
		map.put("Error", String.valueOf(resultStatus));
		if (!(activity instanceof DetachedContext)) {
			AnalyticsLoggerProvider.from(activity).logEvent("Security_Error", map);
		}
	}

	/**
	 * Keeps the login so onCommandComplete can pass it to onTerminateResult. The result is dropped
	 * if the fragment is gone or not added.
	 */
	static class TerminateSessionEvent extends FragmentAccessEvent<SecuritySettingsFragment> {

		private final String mLogin;

		protected TerminateSessionEvent(SecuritySettingsFragment fragment, String login) {
			super(fragment);
			mLogin = login;
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			// Unlike the phone-confirm events, this one shows no progress indicator while it runs.
			getDataManagerOrThrow().terminateSession(mLogin, this);
		}

		@Override
		public void onCommandComplete(CommandResult result) {
			super.onCommandComplete(result);
			SecuritySettingsFragment fragment = getFragment();
			if (fragment != null && fragment.isAdded()) {
				fragment.onTerminateResult(mLogin, (CommandStatus<?>) result.getResult());
			}
		}
	}
}
