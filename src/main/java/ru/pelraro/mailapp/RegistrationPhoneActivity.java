/*
 * Phone-based my.com registration screen: it sets its layout, action bar and background, and logs
 * a view event. The embedded registration fragment drives the rest: a new account makes it
 * complete registration, and after an avatar is added, Back returns RESULT_OK with the
 * authorization data. The auth delegate marks both the result intent and its result bundle with
 * show_reg_share.
 */
package ru.pelraro.mailapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.widget.ImageView;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.fragments.mailbox.RegistrationMyComFragment;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.ImageBackgroundLoader;

public class RegistrationPhoneActivity extends BaseRegistrationConfirmActivity {
    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        initActionBar();
        ImageBackgroundLoader.create(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color).load();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The view event is logged only when this activity is not a DetachedContext; the parameter
        // map is sent empty.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.get(this).logEvent("RegistrationMycom_View", params);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home button closes the screen without setting a result here.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onAccountAdded() {
        getMyComFragment().completeRegistration();
    }

    @Override
    @NotNull
    public AuthDelegate createDelegate() {
        return new BaseAuthDelegate<BaseAuthActivity>() {
            @NonNull
            @Override
            protected Intent createResultIntent(BaseAuthActivity activity, String login) {
                Intent intent = super.createResultIntent(activity, login);
                // The result is flagged so that whoever receives it can offer to share the new
                // email; the account result carries the flag on to the main screen.
                intent.putExtra("show_reg_share", true);
                getResult().putBoolean("show_reg_share", true);
                return intent;
            }
        };
    }

    private RegistrationMyComFragment getMyComFragment() {
        // Finds the fragment in the R.id.fragment container and casts it to the registration
        // fragment; the methods below rely on it.
        return (RegistrationMyComFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }


    @Override
    public void onBackPressed() {
        // Once an avatar is added, Back ends the flow with a successful account result instead of
        // the normal back behaviour.
        if (getMyComFragment().isAvatarAdded()) {
            finishWithAccountResult();
        } else {
            super.onBackPressed();
        }
    }

    public void finishWithAccountResult() {
        // Progress is dismissed first, then the result is set before finish so the caller receives
        // it.
        dismissProgress();
        setResult(RESULT_OK, getAuthorizationIntentData());
        finish();
    }
}
