/*
 * Shows a one-time sign-in suggestion panel on the login screen. Suggestions come first from saved
 * credentials in the Google Play services Credentials API and otherwise from the device's
 * AccountManager accounts. On resume, refresh connects the API client and, unless a suggestion was
 * already shown, requests a credential. Its asynchronous result either logs in directly, opens an
 * account picker, launches a resolution dialog or falls back to device accounts, which appear in a
 * sliding panel whose action button opens the picker. Picker and resolution results return through
 * onActivityResult by request code, and two counters in default SharedPreferences cap each source
 * at five attempts across launches.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.R;
import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.LoginActivityCallback;
import unnamed.NetworkUtils;

/**
 * Subclasses supply settings through createSettings. The hosting activity must implement
 * SuggestHost, and should implement LoginActivityCallback so that direct credential logins reach
 * it.
 */
@LogConfig(logLevel = Level.D, logTag = "LoginSuggestFragment")
public abstract class LoginSuggestFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback
{
	private static final Log logger = Log.getLog(LoginSuggestFragment.class);
	private View panelView;
	private View actionView;
	private ImageView iconView;
	private TextView titleView;
	private TextView subtitleView;
	/**
	 * Built in onCreate, connected on each refresh and disconnected in onStop when settings exist.
	 */
	private GoogleApiClient apiClient;
	/**
	 * Requests only password-based credentials.
	 */
	private CredentialRequest credentialRequest;

	/**
	 * May stay null until setSettings is called, because createSettings may return null; onResume
	 * and onStop skip their work while it is null.
	 */
	private LoginSuggestSettings settings;
	/**
	 * Set only when the attached context implements LoginActivityCallback and cleared on detach,
	 * so loginWithCredential needs the fragment attached to such a host.
	 */
	private LoginActivityCallback messageListener;

	/**
	 * Once true, refresh offers nothing more; it survives rotation through onSaveInstanceState and
	 * is set by whichever source produces a suggestion or dialog.
	 */
	private boolean suggestWasShown = false;

	@Override
	public void onResult(Result result) {
		onCredentialResult((CredentialRequestResult) result);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof LoginActivityCallback) {
			messageListener = (LoginActivityCallback) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		messageListener = null;
	}

	@Override
	public void onCreate(@Nullable Bundle bundle) {
		super.onCreate(bundle);
		apiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Auth.CREDENTIALS_API)
				.build();
		credentialRequest = new CredentialRequest.Builder().setSupportsPasswordLogin(true).build();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_suggest_fragment, container, false);
		panelView = view.findViewById(R.id.suggest_panel);
		actionView = view.findViewById(R.id.suggest_action);
		iconView = (ImageView) view.findViewById(R.id.suggest_icon);
		titleView = (TextView) panelView.findViewById(R.id.suggest_title);
		subtitleView = (TextView) panelView.findViewById(R.id.suggest_subtitle);
		// The close button only hides the panel and launches no picker.
		panelView.findViewById(R.id.suggest_close).setOnClickListener(hideClickListener);
		settings = createSettings();
		// The saved flag is restored only when createSettings returns settings; with null settings
		// the fragment starts fresh and waits for setSettings.
		if (savedInstanceState != null && settings != null) {
			suggestWasShown = savedInstanceState.getBoolean("suggest_was_shown");
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (settings != null) {
			refresh();
		}
	}

	/**
	 * Replaces the settings and re-runs the suggestion flow at once, instead of waiting for the
	 * next resume.
	 */
	public void setSettings(LoginSuggestSettings settings) {
		this.settings = settings;
		refresh();
	}

	/**
	 * Requires non-null settings, which are read without a check, and does nothing offline or
	 * without a context. Smart Lock is tried while enabled and its counter is below 5: after four
	 * recorded tries a fifth is still made, and after five the device accounts are offered
	 * instead.
	 */
	private void refresh()
	{
		logger.d("onResume, settings= " + settings);
		Context context = getContext();
		if (context != null && NetworkUtils.isNetworkAvailable(context)) {
			apiClient.connect();
			if (!suggestWasShown) {
				if (settings.isSmartLockEnabled() && getSmartLockTryCount() < 5) {
					requestSmartLock();
				} else {
					showAccountManagerSuggest();
				}
			}
		}
	}

	public void requestSmartLock() {
		logger.d("loadSmartLockCredential");
		// If no result arrives within 5 seconds, the callback gets a non-success status, which
		// onCredentialStatus turns into the device-account fallback.
		Auth.CredentialsApi.request(apiClient, credentialRequest).setResultCallback(this, 5, TimeUnit.SECONDS);

	}

	/**
	 * Offers device accounts while enabled and while the show counter is below 5. Two or more
	 * matches get a generic picker panel and exactly one gets a panel naming it. None shows
	 * nothing and leaves suggestWasShown false, so the next refresh starts over.
	 */
	private void showAccountManagerSuggest() {
		logger.d("checkAccountManager,settings= " + settings);
		String[] accounts = getAccountsForSuggest();
		String referrer = getSuggestHost().getSuggestReferrer();
		if (settings.isAccountManagerEnabled() && getAccountManagerShowCount() < 5) {
			if (accounts.length > 1) {
				showAccountPicker(accounts, referrer);
				logger.d("many account from account manager");
			} else if (accounts.length == 1) {
				showSingleAccount(accounts[0], referrer);
				logger.d("one account from account manager");
			} else {
				logger.d("empty account from account manager");
			}
		}
	}

	@Analytics
	private void showAccountPicker(String[] accounts, String referrer) {
		String text = getString(R.string.suggest_many_accounts);
		titleView.setText(text);
		titleView.setMaxLines(2);
		subtitleView.setVisibility(View.GONE);
		// Several accounts get a placeholder avatar and a two-line title with no subtitle.
		getSuggestHost().setPlaceholderImage(iconView, getResources().getDimensionPixelSize(R.dimen.suggest_avatar_size));

		showPanel(new LoginSuggestFragment.AccountClickListener(accounts));
		suggestWasShown = true;

		// Analytics are sent only while the fragment is added; otherwise a DetachedContext is used
		// and the instanceof check drops the event.
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Single", String.valueOf("0"));
		params.put("From", String.valueOf(referrer));
		if (!(context instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("AccountManager_Panel_View", params);
		}
	}

	@Analytics
	private void showSingleAccount(String account, String referrer) {
		String text = getString(R.string.suggest_one_account);
		titleView.setText(text);
		titleView.setMaxLines(1);
		subtitleView.setVisibility(View.VISIBLE);
		subtitleView.setText(account);
		// The host loads the avatar for this specific account.
		getSuggestHost().loadImage(iconView, account, getResources().getDimensionPixelSize(R.dimen.suggest_avatar_size));
		showPanel(new LoginSuggestFragment.AccountClickListener(new String[]{account}));
		suggestWasShown = true;

		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Single", String.valueOf("1"));
		Authenticator.DomainResolver domainMachine = new Authenticator.DomainResolver();
		params.put("Domain", String.valueOf(domainMachine.resolve(account)));
		// When the domain resolver asks to skip logging, the panel is still shown but no analytics
		// event is sent.
		boolean fromLogin = domainMachine.shouldSkipLogging();
		params.put("From", String.valueOf(referrer));
		if (!(context instanceof DetachedContext) && !fromLogin) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("AccountManager_Panel_View", params);
		}
	}

	/**
	 * Throws ClassCastException if the hosting activity does not implement SuggestHost.
	 */
	private SuggestHost getSuggestHost() {
		return (SuggestHost) getActivity();
	}

	private String[] getAccountsForSuggest()
	{
		List<String> res = new ArrayList<>();
		List<String> domainsForSignInSuggests = settings.getDomainsForSignInSuggests();
		List<String> typesForSignInSuggests = settings.getAccountManagerTypesForSignInSuggests();
		AccountManager am = AccountManager.get(getActivity().getApplicationContext());
		for (Account account : am.getAccounts()) {
			String accountName = account.name;
			boolean validEmail = LoginScreenFragment.isValidLogin(accountName);
			boolean validDomain = domainsForSignInSuggests == null || domainsForSignInSuggests.isEmpty()
					|| (validEmail && domainsForSignInSuggests.contains(Authenticator.getDomain(accountName)));
			boolean validType = typesForSignInSuggests == null || typesForSignInSuggests.isEmpty()
					|| typesForSignInSuggests.contains(account.type);
			boolean fromLoginScreen = isAccountOnLoginScreen(accountName);
			if (validEmail && validDomain && validType && !fromLoginScreen) {
				res.add(accountName);
			}
		}
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Checks the accounts already added for the host's account source, so neither suggestion
	 * source offers an account listed there.
	 */
	private boolean isAccountOnLoginScreen(String name) {
		return LoginScreenFragment.isAccountAlreadyAdded(getActivity(), name, getSuggestHost().getAccountSource());
	}

	/**
	 * Ignores results that come after something was shown or while the fragment is not resumed. A
	 * successful credential marks the suggestion as shown even when it is already on the login
	 * screen; such a credential is then dropped without counting a try. Failures go to
	 * onCredentialStatus.
	 */
	public void onCredentialResult(CredentialRequestResult result) {
		if (!suggestWasShown && isResumed()) {
			if (result.getStatus().isSuccess()) {
				suggestWasShown = true;
				if (!isAccountOnLoginScreen(result.getCredential().getId())) {
					incrementSmartLockTryCount();
					handleCredential(result.getCredential());
				}
			} else {
				onCredentialStatus(result.getStatus());
			}
		}
	}

	/**
	 * Used only for device-account suggestions, so the show counter rises with each display. The
	 * pre-draw listener removes itself so the animation runs once. It starts the panel one full
	 * measured height below its place, then slides it up and fades it in over 200 ms.
	 */
	private void showPanel(View.OnClickListener actionListener) {
		incrementAccountManagerShowCount();
		actionView.setOnClickListener(actionListener);
		ViewTreeObserver viewTreeObserver = panelView.getViewTreeObserver();
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw() {
				panelView.getViewTreeObserver().removeOnPreDrawListener(this);
				panelView.setTranslationY(panelView.getMeasuredHeight());
				panelView.animate()
						.alpha(1.0f)
						.translationY(0.0f)
						.setDuration(200L);
				return true;
			}
		});
	}

	private void hidePanel() {
		// Clearing the listener and clickability first stops a second tap from launching the
		// picker while the panel fades and slides down.
		actionView.setOnClickListener(null);
		actionView.setClickable(false);
		ViewTreeObserver viewTreeObserver = panelView.getViewTreeObserver();
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw() {
				panelView.getViewTreeObserver().removeOnPreDrawListener(this);
				panelView.animate()
						.alpha(0.0f)
						.translationY(panelView.getMeasuredHeight())
						.setDuration(200L);
				return true;
			}
		});
	}

	/**
	 * A valid email with a saved password whose domain maps to the DEFAULT authenticator type logs
	 * in directly. Otherwise the id goes to the account picker with request code 3469, whose
	 * result is reported as Smart Lock. Non-email ids only show a toast.
	 */
	private void handleCredential(Credential credential) {
		String id = credential.getId();
		if (isValidEmail(id)) {
			Authenticator.Type type = Authenticator.Type.getTypeByDomain(Authenticator.getDomain(id));
			if (credential.getPassword() != null && type == Authenticator.Type.DEFAULT) {
				loginWithCredential(id, credential);
			} else {
				startAccountPicker(new String[] {id}, 3469);
			}
		} else {
			Toast.makeText(getActivity(), R.string.login_invalid_email, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends an AUTHENTICATE message with the id, password and account type to the host, then logs
	 * a Smart Lock login event unless the domain resolver asks to skip it.
	 */
	@Analytics
	private void loginWithCredential(String account, Credential credential) {
		Bundle extras = new Bundle();
		extras.putString("authAccount", account);
		extras.putString("password", credential.getPassword());
		extras.putString("mailru_accountType", Authenticator.getAccountType(account, (Bundle) null).toString());
		messageListener.onMessageHandle(new Message(Message.Id.AUTHENTICATE, extras));

		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Login"));
		params.put("Success", String.valueOf(true));
		Authenticator.DomainResolver domainMachine = new Authenticator.DomainResolver();
		params.put("Domain", String.valueOf(domainMachine.resolve(account)));
		boolean fromLogin = domainMachine.shouldSkipLogging();
		if (!(context instanceof DetachedContext) && !fromLogin) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Smartlock_Action", params);
		}
	}

	private boolean isValidEmail(String email) {
		return Authenticator.Validation.EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * Launches the picker through the action string resource with the candidate names in the
	 * "accounts" extra; the request code decides how onActivityResult reports the outcome.
	 */
	private void startAccountPicker(String[] accounts, int requestCode) {
		Intent intent = new Intent(getString(R.string.action_account_picker));
		intent.putExtra("accounts", accounts);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Kept in default preferences, so the cap of 5 in refresh holds across app launches.
	 */
	private int getSmartLockTryCount() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int count = preferences.getInt("smart_lock_try_count", 0);
		logger.d("getSmartLockTryCount = " + count);
		return count;
	}

	/**
	 * apply writes asynchronously, but the in-memory preferences update at once, so the next read
	 * sees the new count.
	 */
	private void incrementSmartLockTryCount() {
		int tryCount = getSmartLockTryCount();
		logger.d("incrementSmartLockTryCount , from " + tryCount + " to " + (tryCount + 1));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preferences.edit().putInt("smart_lock_try_count", tryCount + 1).apply();
	}

	/**
	 * Counts device-account panel displays against the cap of 5 in showAccountManagerSuggest.
	 */
	private int getAccountManagerShowCount() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int count = preferences.getInt("account_manager_show_time", 0);
		logger.d("getAccountManagerSuggestShowCount , " + count);
		return count;
	}

	private void incrementAccountManagerShowCount() {
		int showTime = getAccountManagerShowCount();
		logger.d("incrementAccountManagerSuggestShowCount , from " + showTime + " to " + (showTime + 1));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preferences.edit().putInt("account_manager_show_time", showTime + 1).apply();
	}

	/**
	 * RESOLUTION_REQUIRED needs a user-facing dialog, so the suggestion is marked shown and the
	 * dialog is launched. Any other failure, including a timeout, falls back to device accounts.
	 * Subclasses may override this.
	 */
	protected void onCredentialStatus(Status status) {
		if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
			suggestWasShown = true;
			resolveCredentialStatus(status);
		} else {
			showAccountManagerSuggest();
			logger.e("STATUS: Unsuccessful credential request.");
		}
	}

	@Analytics
	private void resolveCredentialStatus(Status status) {
		// The try is counted before launching, so it counts even if sending the intent fails.
		incrementSmartLockTryCount();
		try {
			// Request code 3467 is routed by onActivityResult to handleCredentialRead.
			status.startResolutionForResult(getActivity(), 3467);
		} catch (IntentSender.SendIntentException e) {
			logger.e("STATUS: Failed to send resolution.", e);
		}

		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> params = new LinkedHashMap<>();
		// The dialogue event is logged even when the resolution could not be sent.
		if (!(context instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Smartlock_Dialogue_View", params);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		logger.i("onConnected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		logger.w("onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		logger.e("onConnectionFailed");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3467 is the credential resolution, 3468 the picker opened from the device-account panel
		// and 3469 the picker opened for a Smart Lock credential; other codes go to the
		// superclass.
		switch (requestCode) {
			case 3467:
				handleCredentialRead(resultCode, data);
				break;
			case 3468:
				handlePickerResult(resultCode, data, "AccountManager_Action");
				break;
			case 3469:
				handlePickerResult(resultCode, data, "Smartlock_Action");
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreateView, so a rotation does not show the suggestion again.
		outState.putBoolean("suggest_was_shown", suggestWasShown);
	}

	private void handlePickerResult(int resultCode, Intent data, String eventPrefix) {
		// On success the hosting activity is finished with OK as well.
		if (resultCode == Activity.RESULT_OK) {
			FragmentActivity activity = getActivity();
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}

		// The outcome is reported only when the picker returns a selected account, so a result
		// without data logs nothing.
		String account = data == null ? null : data.getStringExtra("selected_account");
		if (account != null) {
			reportAccountResult(eventPrefix, account, resultCode == Activity.RESULT_OK);
		}
	}

	@Analytics
	private void reportAccountResult(String eventPrefix, String account, boolean result) {
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();

		String eventName = new StringBuffer().append(eventPrefix).append("_Action").toString();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Login"));
		Authenticator.DomainResolver domainMachine = new Authenticator.DomainResolver();
		params.put("Domain", String.valueOf(domainMachine.resolve(account)));
		boolean fromLogin = domainMachine.shouldSkipLogging();
		params.put("Success", String.valueOf(result));
		if (!(context instanceof DetachedContext) && !fromLogin) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent(eventName, params);
		}
	}

	private void handleCredentialRead(int resultCode, Intent data) {
		// A non-OK result is only logged; no device-account fallback follows.
		if (resultCode == Activity.RESULT_OK) {
			// Reads the credential from the extra key that the Credentials API uses for resolution
			// results.
			Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
			handleCredential(credential);
		} else {
			logger.e("Credential Read onActivityResult: NOT OK");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Matches the null-settings guard in onResume; the client reconnects on the next refresh.
		if (settings != null) {
			apiClient.disconnect();
		}
	}

	/**
	 * May return null to defer the suggestion until setSettings is called.
	 */
	public abstract LoginSuggestFragment.LoginSuggestSettings createSettings();

	/**
	 * Serializable; null or empty lists from the two getters mean no filtering by account type or
	 * domain.
	 */
	public interface LoginSuggestSettings extends Serializable
	{
		List<String> getAccountManagerTypesForSignInSuggests();
		List<String> getDomainsForSignInSuggests();

		boolean isAccountManagerEnabled();

		boolean isSmartLockEnabled();
	}

	public interface SettingsProvider
	{
		LoginSuggestSettings getSettings();
	}

	/**
	 * Implemented by the hosting activity; supplies avatars, the account source for the
	 * already-added check and the referrer logged with panel views.
	 */
	public interface SuggestHost
	{
		void setPlaceholderImage(ImageView imageView, int imageSize);

		void loadImage(ImageView imageView, String account, int imageSize);

		String getAccountSource();

		String getSuggestReferrer();
	}

	/**
	 * Base click handler that only hides the panel; its subclass adds the picker launch.
	 */
	class HideClickListener implements View.OnClickListener
	{
		private HideClickListener() {}

		@Override
		public void onClick(View v) {
			hidePanel();
		}
	}


	private View.OnClickListener hideClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			hidePanel();
		}
	};

	/**
	 * Hides the panel first, then opens the picker for the offered names with request code 3468.
	 */
	class AccountClickListener extends LoginSuggestFragment.HideClickListener
	{
		private final String[] accounts;

		private AccountClickListener(String[] accountNames) {
			super();
			accounts = accountNames;
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			startAccountPicker(accounts, 3468);
		}
	}

}
