/*
 * Starts the launcher screen through JobTestSupport helpers and checks which activity it asks to
 * start next. With no account, that is sign-in. With an IMAP account registered through the
 * SystemAccountManager shadow, it is the slide-stack screen, which is then built from that intent
 * until its message list fragment is visible. A third test adds the no-accounts dialog by hand and
 * checks that it is still showing after the activity is recreated.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.JobTestSupport.awaitNextStarted;
import static ru.pelraro.JobTestSupport.startSplash;
import static ru.pelraro.JobTestSupport.useAccount;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pelraro.JobTestSupport;
import ru.pelraro.SystemAccountManager;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.SlideStackActivity;

import unnamed.MailsFragment;

/**
 * The launcher routes to sign-in without an account and to the message list with one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class SplashRoutingTest {

    /**
     * The login of the account registered in the second test only; the first test relies on no
     * account existing.
     */
    private static final String LOGIN = "bob@example.test";

    @Test
    public void withoutAccountSignInOpens() throws Exception {
        SplashScreenActivity splash = startSplash();

        Intent next = awaitNextStarted(splash);
        // Resolving the intent through the package manager yields the target activity's class name
        // even when the intent names no explicit component.
        assertEquals(MailRuLoginActivity.class.getName(), splash.getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }

    @Test
    public void withAccountMessageListOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // After the profile, keys and values alternate: "type" and "transport_type", each paired
        // with its enum's string form.
        useAccount(context, new MailboxProfile(LOGIN, "secret").switchTransport(MailboxProfile.TransportType.IMAP),
                "type", Authenticator.Type.DEFAULT.toString(), "transport_type", MailboxProfile.TransportType.IMAP.toString());

        Intent next = awaitNextStarted(startSplash());
        // Here the intent's component is read directly, so the launcher must name
        // SlideStackActivity explicitly.
        assertEquals(SlideStackActivity.class.getName(), next.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its fragments get views.
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class, next).setup().get();
        // The message list may appear only after asynchronous work, so the condition is polled
        // through await until some MailsFragment has a view on screen.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                    // A fragment whose view is still null is skipped, so the isShown call never
                    // sees null.
                    if (fragment instanceof MailsFragment && fragment.getView() != null && fragment.getView().isShown()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void noAccountsDialogOutlivesATurn() throws Exception {
        // shown as the launcher shows it when a stored account is gone from the account manager
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // commitNow adds the dialog synchronously, so it is in the fragment manager before the
        // recreate below.
        splash.get().getSupportFragmentManager().beginTransaction()
                .add(new SplashScreenActivity.NoAccountsDialogFragment(), SplashScreenActivity.NoAccountsDialogFragment.TAG).commitNow();

        // recreate destroys and rebuilds the activity, as a configuration change does; the dialog
        // survives only if the fragment manager restores it under its TAG.
        splash.recreate();
        DialogFragment dialog = (DialogFragment) splash.get().getSupportFragmentManager()
                .findFragmentByTag(SplashScreenActivity.NoAccountsDialogFragment.TAG);
        // Finding the fragment by TAG proves it was restored, and isShowing proves that its dialog
        // was rebuilt and shown again.
        assertTrue(dialog.getDialog().isShowing());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // 15000 is the limit handed to JobTestSupport.await for the polled condition.
        JobTestSupport.await(15000, condition);
    }
}
