/*
 * Resolves failed authentication checks through the account manager: it adds a new account when no
 * profile exists, or updates the credentials of the existing one. onAuthAccessDenied registers the
 * waiting callback and then starts the flow. The result reaches an AuthCallback, which clears its
 * in-flight field and then retries access on success or cancels access, which also finishes the
 * host activity. The two transient callback fields act as guards: while one is non-null, no second
 * request of that kind starts.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

import unnamed.AccountCallbackHandler;
import unnamed.AccountManagerWrapper;

@LogConfig(logLevel = Level.D, logTag = "AuthAccessProcessor")
public class AuthAccessProcessor extends AccessProcessor<AuthAccessProcessor.Host> {
	private static final long serialVersionUID = -3440242053900288598L;

	/**
	 * Non-null while an add-account request is outstanding; reset by
	 * BundleAccountManagerCallback.onCallback.
	 */
	private transient AccountManagerCallback<Bundle> mAddAccountCallback;
	private transient AccountManagerCallback<Bundle> mUpdateCredentialsCallback;

	public void onAuthAccessDenied(AccessCallBack accessCallBack, @Nullable MailboxProfile profile) {
		addAccessCallback(accessCallBack);
		Host host = getHost();
		if (profile == null) {
			addAccount();
		} else {
			// The callback is registered before these checks, so it is queued even when no
			// credentials update starts because the activity is finishing or other actions are
			// pending.
			if (!host.isFinishing()) {
				if (!hasPendingActions()) {
					// Notifications for this login are cleared before the credentials flow opens.
					clearNotifications(profile.getLogin());
					updateCredentials(profile);
				}
			}
		}
	}

	private void addAccount() {
		if (mAddAccountCallback == null) {
			mAddAccountCallback = new BundleAccountManagerCallback();
			final AccountManagerWrapper accountManager = getHost().getAccountManager();
			// The result is delivered through a handler on the main looper.
			accountManager.addAccount("tormail.pelraro.ru", "ru.pelraro", null, null, getHost().getActivity(), mAddAccountCallback, new Handler(Looper.getMainLooper()));
		}
	}

	private void clearNotifications(String login) {
		final ShowNotificationTask.ClearNotificationConfig.Builder configBuilder = new ShowNotificationTask.ClearNotificationConfig.Builder(getHost().getActivity(), login);
		ShowNotificationTask.clearNotification(configBuilder.build());
	}

	private void updateCredentials(MailboxProfile profile) {
		if (mUpdateCredentialsCallback == null) {
			mUpdateCredentialsCallback = new UpdateCredentialsCallback();
			final Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");
			final AccountManagerWrapper accountManager = getHost().getAccountManager();
			// The wrapper is prepared for the account before updateCredentials starts, and the
			// profile's type travels to the flow in the options bundle.
			accountManager.prepareCredentialsUpdate(account);
			final Bundle bundle = new Bundle();
			bundle.putString("mailru_accountType", profile.getType().toString());
			accountManager.updateCredentials(account, "ru.pelraro", bundle, getHost().getActivity(), mUpdateCredentialsCallback, null);
		}
	}

	@Override
	protected boolean cancelAccess() {
		// On top of the base cancellation, the host activity is finished when a host is attached.
		boolean result = super.cancelAccess();
		if (getHost() != null) {
			getHost().getActivity().finish();
		}
		return result;
	}

	@Override
	protected boolean isStateGoodEnoughForProblemResolve() {
		// Resolving a problem also requires the host activity to be resumed and not finishing.
		return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityResumed() && !getHost().isFinishing();
	}

	abstract class AuthCallback implements AccountManagerCallback<Bundle> {
		private AuthCallback() {
		}

		@Override
		public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
			new AccountCallbackHandler(accountManagerFuture) {
				@Override
				public void onSuccess(String userDomain) {
					// Each outcome first clears the matching in-flight field through onCallback,
					// so a retry or cancel that leads to another denial can start a fresh request.
					onCallback();
					retryAccess();
				}

				@Override
				public void onAuthFail() {
					onCallback();
					cancelAccess();
				}

				@Override
				public void onNetworkException() {
					onCallback();
					cancelAccess();
				}
			};
		}

		abstract void onCallback();
	}

	class BundleAccountManagerCallback extends AuthCallback {
		private BundleAccountManagerCallback() {
			super();
		}

		@Override
		void onCallback() {
			mAddAccountCallback = null;
		}
	}

	class UpdateCredentialsCallback extends AuthCallback {
		private UpdateCredentialsCallback() {
			super();
		}

		@Override
		void onCallback() {
			mUpdateCredentialsCallback = null;
		}
	}

	/**
	 * Supplies the activity, its lifecycle state and the account manager wrapper that the
	 * processor works with.
	 */
	public interface Host {
		BaseMailActivity getActivity();

		boolean isActivityResumed();

		boolean isFinishing();

		AccountManagerWrapper getAccountManager();
	}
}
