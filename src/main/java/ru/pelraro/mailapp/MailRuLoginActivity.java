/*
 * Configures the shared login flow with this app's fragments, image loading, settings and auth
 * delegate. onCreate sets an account authorization checker and loads the background image.
 * startLogin picks the first screen from intent extras, while restartLogin goes straight to the
 * chooser; both then call handleIntent. loginMyCom shows a one-time tutorial, remembered in
 * default shared preferences, before the first my.com account exists. Each incoming message is
 * first handled by the base class and then dispatched to an inner listener that opens a Google
 * account picker.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.auth.Message;
import ru.pelraro.mailapp.experiment.LoginExperiment;
import ru.pelraro.mailbox.content.LoginSuggestSettingsImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AbstractLoginFragment;
import unnamed.AccountAuthorizationChecker;
import unnamed.ConfigurationManager;
import unnamed.EmailServicesFragment;
import unnamed.GoogleAccountPickerFragment;
import unnamed.GoogleLoginFragment;
import unnamed.ImageBackgroundLoader;
import unnamed.DirectAuthLoginFragment;
import unnamed.LoginBaseFragment;
import unnamed.ServiceChooserFragment;
import unnamed.SmsLoginFragment;
import unnamed.SmsMessageHandlerBase;
import unnamed.TutorialFragment;
import unnamed.WebViewSecondStepFragment;

@LogConfig(logLevel = Level.D, logTag = "MailRuLoginActivity")
public class MailRuLoginActivity extends LoginActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLoginChecker(new AccountAuthorizationChecker());
        ImageBackgroundLoader.create(this, (ImageView) findViewById(R.id.background), R.color.main_background_color).load();
    }

    @Override
    public void showStartScreen() {
        new LoginExperiment().applyToStartScreen(this);
    }

    /**
     * Unlike restartLogin, this first chooses a starting screen from the intent; both then call
     * handleIntent on the same intent.
     */
    public void startLogin() {
        selectLoginDomain();
        handleIntent();
    }

    public void restartLogin() {
        addLoginFragment();
        handleIntent();
    }

    private void selectLoginDomain() {
        String domainExtra = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
        String worldMailExtra = getIntent().getStringExtra("mailru_accountType");
        String otherEmailExtra = getIntent().getStringExtra("add_account_login");
        boolean isWebLoginFailed = getIntent().getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false);
        // If any of these extras is present, only the chooser fragment is added and no service is
        // opened here.
        if (domainExtra != null || worldMailExtra != null || otherEmailExtra != null || isWebLoginFailed) {
            addLoginFragment();
            return;
        }
        // Both comparisons test two different constant strings, so they are false and the last
        // branch runs: the chooser is added and the other-domain service is opened.
        if ("tor".equals("hotmail")) {
            loginOutlook();
        } else if ("tor".equals("wirtualna_pl")) {
            addLoginFragment();
            openService("LOGIN_TO_WP_PL_DOMAIN", false);
        } else {
            addLoginFragment();
            openService("LOGIN_TO_OTHER_DOMAIN", false);
        }
    }

    @Override
    public void showOAuthLogin(Bundle oauthAuthConfig) {
        // The experiment is applied before the base class builds the OAuth screen from the config
        // bundle.
        new LoginExperiment().applyToOAuthLogin(this);
        super.showOAuthLogin(oauthAuthConfig);
    }

    @Override
    public EmailServicesFragment createLoginFragment() {
        return new ServiceChooserFragment();
    }

    private CommonDataManager getDataManager() {
        return CommonDataManager.from(getApplication());
    }

    @Override
    public void setPlaceholderImage(ImageView imageView, int layout) {
        // The layout argument is ignored; every placeholder uses the same avatar drawable.
        imageView.setImageResource(R.drawable.avatar_conversation);
    }

    @Override
    public void loadImage(ImageView imageView, String uri, int layout) {
        ((MailApplication) getApplicationContext()).getImageLoader().displayImage(imageView, uri, null, this);
    }

    @NotNull
    @Override
    public AuthDelegate createDelegate() {
        return new BaseAuthDelegate<>();
    }

    @Override
    public AbstractLoginFragment createLoginFragment(String domain, Bundle bundle) {
        return DirectAuthLoginFragment.newInstance(domain, bundle);
    }

    @Override
    public LoginSuggestFragment.LoginSuggestSettings getSettings() {
        // Settings are rebuilt from the located configuration manager's current configuration on
        // each call rather than cached.
        ConfigurationManager configurationManager = Locator.from(getApplicationContext()).locate(ConfigurationManager.class);
        return new LoginSuggestSettingsImpl(configurationManager.getConfiguration());
    }

    @Override
    public Fragment createMyComFragment() {
        return new SmsLoginFragment();
    }

    @Override
    public Fragment createServiceFragment() {
        return new LoginBaseFragment();
    }

    @Override
    public Fragment createGoogleFragment() {
        return new GoogleLoginFragment();
    }

    @Override
    public void loginMyCom() {
        // The tutorial is shown once, and only before the first my.com account is added
        if (shouldShowTutorial() && !getDataManager().hasMyComAccount(this)) {
            showTutorial();
            // The flag is cleared right after showing, so later calls fall through to
            // super.loginMyCom even if no account was added.
            markTutorialShown();
        } else {
            super.loginMyCom();
        }
    }

    @Override
    public void onMessageHandle(Message message) {
        super.onMessageHandle(message);
        // A new listener is made for each message; of its callbacks, only the account-picker
        // request is overridden in this file.
        message.dispatch(new AccountMessageListener());
    }

    class AccountMessageListener extends SmsMessageHandlerBase {
        private AccountMessageListener() {}

        @Override
        public void onAccountPickerRequested(Message message) {
            Bundle data = message.getData();
            showAccountPicker(data);
        }
    }

    private void showTutorial() {
        showFragment(new TutorialFragment());
    }


    private boolean shouldShowTutorial() {
        // The default of true means the tutorial is due until markTutorialShown has written false.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tutorial_my_com_service", true);
    }

    private void markTutorialShown() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("tutorial_my_com_service", false)
                .apply();
    }

    @Override
    public Fragment createSecondStepFragment() {
        return new WebViewSecondStepFragment();
    }

    private void showAccountPicker(Bundle bundle) {
        GoogleAccountPickerFragment fragment = new GoogleAccountPickerFragment();
        // The message's data bundle becomes the picker's arguments as is.
        fragment.setArguments(bundle);
        showFragment(fragment);
    }
}
