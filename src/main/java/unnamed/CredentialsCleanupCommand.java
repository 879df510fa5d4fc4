/*
 * Passes a new PIN code to the callback, then deletes the credentials saved through the Play
 * services Credentials API for each account stored in the local database. The constructor builds a
 * client registered for connection callbacks. Execution connects it and blocks on a one-count
 * latch that onConnected or onConnectionSuspended releases, then disconnects in all cases. If
 * neither callback fires within five seconds, no credential is deleted.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailbox.content.MailboxProfile;

public class CredentialsCleanupCommand extends CommandResult implements GoogleApiClient.ConnectionCallbacks
{

	public CredentialsCleanupCommand(MailApplication context, PinCallback pinCallback, PinCode pinCode)
	{
		super(pinCode);
		mPinCallback = pinCallback;
		mContext = context;
		// The latch has one count, released by whichever connection callback comes first; once at
		// zero, any later await returns at once.
		mConnectedSignal = new CountDownLatch(1);

		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addApi(Auth.CREDENTIALS_API)
				.build();
	}

	@Override
	protected Object onExecute()
	{
		return deleteCredentialsTask();
	}

	protected Void deleteCredentialsTask()
	{
		// The callback is notified before deletion is attempted, so it runs even when the client
		// never connects.
		mPinCallback.onPinCodeChanged((PinCode) getParams());
		deleteAllCredentials();
		return null;
	}

	private MailApplication mContext;
	private PinCallback mPinCallback;
	private CountDownLatch mConnectedSignal;
	private GoogleApiClient mGoogleApiClient;

	private void deleteAllCredentials()
	{
		try
		{
			mGoogleApiClient.connect();
			// Waits until the client is connected or suspended
			if (mConnectedSignal.await(5, TimeUnit.SECONDS))
			{
				List<MailboxProfile> accounts = mContext.getDataManager().getAccountsFromDB();
				for (MailboxProfile account : accounts)
				{
					Credential credential = buildCredential(account.getLogin());
					// The pending result is not awaited, so the loop does not block on each
					// account.
					Auth.CredentialsApi.delete(mGoogleApiClient, credential);
				}
			}
		} catch (InterruptedException e)
		{
			// An interrupt leaves the credentials in place, and the finally block still
			// disconnects.
			e.printStackTrace();
		} finally
		{
			mGoogleApiClient.disconnect();
		}
	}

	private Credential buildCredential(String login)
	{
		// The password comes from the account manager entry for this login under the app's account
		// type. The credential built from it identifies what the Credentials API deletes.
		Account googleAccount = new Account(login, "tormail.pelraro.ru");
		String password = mContext.getAccountManagerWrapper().getPassword(googleAccount);
		return new Credential.Builder(login).setPassword(password).build();
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		mConnectedSignal.countDown();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		mConnectedSignal.countDown();
	}
}
