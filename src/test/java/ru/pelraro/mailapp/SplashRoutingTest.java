package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.useAccount;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.JobTestSupport;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.SlideStackActivity;

import tormail.mail.ru.R;

import unnamed.MailsFragment;

/**
 * Job A1: the launcher routes to sign-in without an account and to the message list with one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashRoutingTest.SystemAccountManager.class)
public class SplashRoutingTest {

    private static final String LOGIN = "bob@example.test";

    @Test
    public void withoutAccountSignInOpens() throws Exception {
        SplashScreenActivity splash = startSplash();

        Intent next = awaitNextStarted(splash);
        assertEquals(MailRuLoginActivity.class.getName(), splash.getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }

    @Test
    public void withAccountMessageListOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        useAccount(context, new MailboxProfile(LOGIN, "secret").switchTransport(MailboxProfile.TransportType.IMAP),
                "type", Authenticator.Type.DEFAULT.toString(), "transport_type", MailboxProfile.TransportType.IMAP.toString());

        Intent next = awaitNextStarted(startSplash());
        assertEquals(SlideStackActivity.class.getName(), next.getComponent().getClassName());

        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class, next).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof MailsFragment && fragment.getView() != null && fragment.getView().isShown()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Starts the launcher and, once its delayed access event has run, lets the splash delay pass. */
    private SplashScreenActivity startSplash() throws Exception {
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        await(() -> splash.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper(BaseSettingsActivity.getSplashDelay(splash), TimeUnit.MILLISECONDS);
        return splash;
    }

    private static Intent awaitNextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        JobTestSupport.await(15000, condition);
    }

    /**
     * The system's part of addAccount, which Robolectric's shadow leaves out: on the main thread it
     * binds the authenticator service the manifest declares, calls its addAccount and starts the
     * intent it answers with from the calling activity.
     */
    @Implements(AccountManager.class)
    public static class SystemAccountManager extends ShadowAccountManager {

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
                                                          final String[] requiredFeatures, final Bundle options,
                                                          final Activity activity, AccountManagerCallback<Bundle> callback,
                                                          Handler handler) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(activity.getPackageName());
                    List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(bind, 0);
                    assertEquals(1, services.size());
                    // the system holds the permission the authenticator's binder demands
                    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
                    try {
                        Service service = Robolectric.buildService(
                                Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class), bind).create().get();
                        IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
                            @Override
                            public void onResult(Bundle result) {
                                activity.startActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
                            }

                            @Override
                            public void onRequestContinued() {
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                throw new AssertionError(errorMessage);
                            }
                        }, accountType, authTokenType, requiredFeatures, options);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            });
            return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
        }
    }
}
