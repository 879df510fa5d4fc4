/*
 * Runs the phone steps as fragments in one container. AccountPhoneSettingsFragment comes first;
 * then, through the PhoneChangeHost callbacks, PhoneConfirmFragment, ChangePhoneFragment and
 * ConfirmPhoneFragment follow, each given its data in an argument bundle. The login always comes
 * from the intent extra, filled from the current account when missing, and the phone comes from
 * the account's user data. The new number is kept in mNewPhone across recreation and written to
 * the account only when onPhoneRequestSent is called. onAccountDeleted removes the account's
 * profile, with this activity as the logout listener.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

import tormail.mail.ru.R;

import unnamed.AccountPhoneSettingsFragment;
import unnamed.ChangePhoneFragment;
import unnamed.ConfirmPhoneFragment;
import unnamed.PhoneChangeHost;
import unnamed.PhoneConfirmFragment;

/**
 * The phone number of an account ("account_login"): shown, confirmed by a code and changed, one
 * step a screen; opened with "delete_account", the code confirms the account's deletion.
 */
public class AccountPhoneSettingsActivity extends BaseMailActivity implements PhoneChangeHost,
        DataManager.LogoutLastAccountListener {

    private static final String KEY_PHONE = "phone_number";
    private static final String EXTRA_LOGIN = "account_login";
    /**
     * Length of the code the server sends to check the present phone; its reply does not say it.
     */
    private static final int CHECK_CODE_LENGTH = 6;

    /**
     * Set only in onPhoneChangeConfirmed and null before that. This is the value
     * onPhoneRequestSent stores on the account.
     */
    private String mNewPhone;

    /**
     * The phone number stored with the account, with its country code; null when there is none.
     */
    public static String getAccountPhone(Context context, String login) {
        // A null login returns null without building an Account.
        if (login == null) {
            return null;
        }
        return Authenticator.getAccountManagerWrapper(context.getApplicationContext())
                .getUserData(new Account(login, "tormail.pelraro.ru"), KEY_PHONE);
    }

    public static String getPhone(FragmentActivity activity, String login) {
        return getAccountPhone(activity, login);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from the settings without a login: the phone of the current account.
        if (getLogin() == null) {
            // The login is written back into the intent so every later getLogin call sees it. With
            // no current profile it stays null, and getAccountPhone then returns null.
            MailboxProfile profile = CommonDataManager.from(this).getMailboxContext().getProfile();
            getIntent().putExtra(EXTRA_LOGIN, profile != null ? profile.getLogin() : null);
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        // After recreation the fragment manager restores the step that was showing, so only a
        // fresh start adds the first step.
        if (savedInstanceState != null) {
            mNewPhone = savedInstanceState.getString(KEY_PHONE);
        } else {
            Bundle args = new Bundle();
            args.putString("phone", getPhone(this, getLogin()));
            showStep(new AccountPhoneSettingsFragment(), args, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHONE, mNewPhone);
    }

    private String getLogin() {
        return getIntent().getStringExtra(EXTRA_LOGIN);
    }

    private void showStep(Fragment fragment, Bundle args, boolean addToBackStack) {
        fragment.setArguments(args);
        // Later steps replace the current one and go on the back stack, so Back returns to the
        // previous step. The first step is not on the back stack, so Back from it leaves the
        // activity. commitAllowingStateLoss lets the change go through even after the state has
        // been saved.
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else {
            addFragmentToContainer(R.id.fragment_container, fragment);
        }
    }

    @Override
    public void onPhoneChecked(String login, int remainingSeconds, int sentSmsCount) {
        Bundle args = new Bundle();
        args.putString("phone", getPhone(this, login));
        args.putInt("wait_seconds", remainingSeconds);
        // This step uses the fixed CHECK_CODE_LENGTH. The change step instead gets its length from
        // onPhoneChangeConfirmed.
        args.putInt("code_length", CHECK_CODE_LENGTH);
        showStep(new PhoneConfirmFragment(), args, true);
    }

    @Override
    public void onPhoneConfirmed(String token) {
        Bundle args = new Bundle();
        args.putString("phone", getPhone(this, getLogin()));
        args.putString("reg_token_check", token);
        showStep(new ChangePhoneFragment(), args, true);
    }

    @Override
    public void onPhoneChangeConfirmed(String regToken, String token, int codeLength, int waitSeconds, String phone) {
        Bundle args = new Bundle();
        args.putString("phone", phone);
        args.putString("reg_token_check", regToken);
        args.putString("reg_token", token);
        args.putInt("code_length", codeLength);
        args.putInt("wait_seconds", waitSeconds);
        // The number is kept here because this is the only callback that receives it.
        // onPhoneRequestSent stores it on the account later.
        mNewPhone = phone;
        showStep(new ConfirmPhoneFragment(), args, true);
    }

    @Override
    public void onPhoneRequestSent(String token) {
        // The confirmed phone is the account's from now on.
        Authenticator.getAccountManagerWrapper(getApplicationContext())
                .setUserData(new Account(getLogin(), "tormail.pelraro.ru"), KEY_PHONE, mNewPhone);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onAttemptsExceeded() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onAccountDeleted() {
        // The deleted account leaves the app as a disconnected one does.
        CommonDataManager dataManager = CommonDataManager.from(this);
        // This activity is passed as the DataManager.LogoutLastAccountListener. Its onLogout
        // starts the logout flow for the profile it is given.
        dataManager.deleteProfile(dataManager.getAccount(getLogin()), this);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        SplashScreenActivity.startLogoutFlow(this, profile.getLogin());
    }
}
