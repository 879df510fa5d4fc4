/*
 * Base activity for registration confirmation screens, built on BaseAuthActivity. It owns one
 * progress dialog, created in onCreate, which runs either as an indeterminate spinner or as a
 * determinate bar with a button. The dialog is dismissed on stop and once the account has been
 * added. When a fragment reports a finished registration, onAccountRegistered marks the
 * registration in the default shared preferences and packs the token and account fields into an
 * AccountManager-style bundle. It passes that bundle through onAuthSucceeded, which shows the
 * dialog, and then logs a "Registration_Result" analytics event.
 */
package ru.pelraro.registration.ui;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.registration.Statistic;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.ProgressDialogViewImpl;
import unnamed.R;

/**
 * Базовый Activity для подтверждения регистрации
 */
public abstract class BaseRegistrationConfirmActivity extends BaseAuthActivity

        implements ConfirmationActivityInterface, ProgressActivityInterface

{
    /**
     * A single dialog is reused by every show call. It is null until onCreate runs, which
     * dismissProgress checks for.
     */
    private ProgressDialogViewImpl mProgressDialog;

    @Override
    public void onCreate(Bundle inst)
    {
        super.onCreate(inst);
        mProgressDialog = new ProgressDialogViewImpl(this, getString(R.string.progress_dialog_title), "");
    }

    @Override
    protected void onStop()
    {
        // Dismissing before super.onStop keeps a showing dialog from outliving the visible screen.
        dismissProgress();
        super.onStop();
    }

    @Override
    public void showProgress(String msg)
    {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Determinate mode with one positive button that gets the given label and listener. Unlike the
     * one-argument version it does not set cancelable, so that flag keeps whatever the last call
     * set.
     */
    public void showProgress(String title, String msg, String cancel, DialogInterface.OnClickListener listener)
    {
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, cancel, listener);
        mProgressDialog.show();
    }

    public void updateProgress(long current, long max)
    {
        // The casts keep only the low 32 bits of each value, so values above Integer.MAX_VALUE
        // wrap around.
        mProgressDialog.setMax((int) max);
        mProgressDialog.setProgress((int) current);
    }

    @Override
    public void dismissProgress()
    {
        // The null check covers calls made before onCreate has created the dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onAuthSucceeded(Bundle result)
    {
        // The spinner is shown before the base class handles the result. It stays up until
        // onAccountAdded or onStop dismisses it.
        showProgress(getString(R.string.auth_progress_message));
        super.onAuthSucceeded(result);
    }

    @Override
    public void onAccountAdded()
    {
        dismissProgress();
        super.onAccountAdded();
    }

    @Analytics
    @Override
    public void onAccountRegistered(String token, AccountData accountData, String accountType)
    {
        Statistic.setRegistrationFlag(PreferenceManager.getDefaultSharedPreferences(this), true);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        // The account name is the derived login@domain address.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountData.getEmail());
        result.putString(AccountManager.KEY_PASSWORD, accountData.getPassword());
        result.putString("mailru_accountType", accountType);
        result.putString("account_key_first_name", accountData.getUserName());
        result.putString("account_key_last_name", accountData.getSurName());
        // Going through this class's onAuthSucceeded, rather than the base class's, also brings up
        // the progress spinner.
        onAuthSucceeded(result);

        final Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Result", String.valueOf("Success"));

        // The event is logged only when this object is not a DetachedContext. Casting to Object
        // lets the instanceof test compile whatever the type relation is.
        if (!((Object) this instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Registration_Result", params);
        }
    }
}
