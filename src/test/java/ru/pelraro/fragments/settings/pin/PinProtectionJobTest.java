/*
 * Robolectric tests that take the PIN flows through the real activities. Enabling protection
 * starts PinChangeActivity for a result, the PIN is entered twice, and PinValidateActivity then
 * checks entries against PinStorage. enterPin types into whichever fragment fills the container.
 * It then idles the main looper until that fragment is replaced, the activity finishes, or 15 s
 * pass. asksForPin drains the activities a screen has started. The timeout test moves the clock
 * with ShadowSystemClock so the PIN timeout is crossed without waiting.
 */
package ru.pelraro.fragments.settings.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.clickRow;
import static ru.pelraro.JobTestSupport.openMainScreen;
import static ru.pelraro.JobTestSupport.openSettings;
import static ru.pelraro.JobTestSupport.refreshAccountNow;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.MailboxProfile;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;

import tormail.mail.ru.R;

import unnamed.PinConfirmFragment;
import unnamed.PinErrorFragment;
import unnamed.PinStorage;

/**
 * A PIN is set from the protection settings through PinChangeActivity, then the validate
 * screen refuses wrong PINs, counting them up to the lock-out, and accepts the right one. With a
 * PIN set from the settings, the app asks for it when it comes back later than the PIN timeout. A
 * PIN changed from the settings is the one asked for; switched off, no PIN is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PinProtectionJobTest {

    /**
     * Each PIN step replaces the fragment in fragment_container, so the fragment there shows which
     * step is on screen.
     */
    private static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types the PIN into the current screen and waits for the background check to come back. */
    private static void enterPin(FragmentActivity activity, String pin) throws InterruptedException {
        Fragment before = current(activity);
        // The input is taken as child 1 of the fragment's root ViewGroup, so the layout must keep
        // it in that position.
        EditText input = (EditText) ((ViewGroup) before.getView()).getChildAt(1);
        input.setText(pin);
        // The check runs in the background, so the loop sleeps 20 ms and idles the main looper
        // until the fragment changes, the activity finishes or 15000 ms pass; on timeout it
        // returns quietly and leaves the caller's assertion to catch it.
        long end = System.currentTimeMillis() + 15000;
        while (current(activity) == before && !activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void setsThePinThenValidatesIt() throws Exception {
        PinStorage storage = CommonDataManager.from(RuntimeEnvironment.getApplication()).getPinStorage();
        ProtectionSettingsActivity settings = Robolectric.setupActivity(ProtectionSettingsActivity.class);
        Preference enable = settings.findPreference("app_protection_pin_enable");
        // The listener returns false, so the box stays off while it starts the set-PIN screen for
        // a result.
        assertFalse(enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true));

        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("action_set_pin", started.intent.getAction());
        PinChangeActivity change = Robolectric.buildActivity(PinChangeActivity.class, started.intent).setup().get();
        // The first entry moves on to PinConfirmFragment; the same PIN a second time finishes with
        // RESULT_OK and turns the PIN on in storage.
        enterPin(change, "1234");
        assertTrue(current(change) instanceof PinConfirmFragment);
        enterPin(change, "1234");
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertTrue(storage.isPinEnabled());

        PinValidateActivity validate = Robolectric.buildActivity(PinValidateActivity.class,
                new Intent(settings, PinValidateActivity.class)).setup().get();
        // Three wrong PINs in a row each show PinErrorFragment; the fourth brings the lock-out
        // fragment.
        for (int i = 0; i < 3; i++) {
            enterPin(validate, "0000");
            assertTrue(current(validate) instanceof PinErrorFragment);
        }
        enterPin(validate, "9999");
        assertTrue(current(validate) instanceof ValidatePinOverflowErrorFragment);

        // Timer state 2, which isTimerRunning reports as not running, is stored under the validate
        // screen's getName(), so a new validate screen accepts the right PIN.
        ValidatePinOverflowErrorFragment.setTimerState(settings, validate.getName(), 2);
        PinValidateActivity again = Robolectric.buildActivity(PinValidateActivity.class,
                new Intent(settings, PinValidateActivity.class)).setup().get();
        enterPin(again, "1234");
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
    /** Whether the screen has asked for the PIN screen since it was last looked at. */
    private static boolean asksForPin(Activity screen) {
        Intent started;
        boolean asked = false;
        // getNextStartedActivity removes one intent per call, so the loop empties the queue and a
        // later call sees only newer starts; intents without a component do not count.
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            asked |= started.getComponent() != null
                    && PinValidateActivity.class.getName().equals(started.getComponent().getClassName());
        }
        return asked;
    }

    @Test
    public void theAppAsksForThePinWhenItComesBackAfterTheTimeout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MailboxProfile profile = new MailboxProfile("user@example.test", "secret");
        addAccount(app, profile, "type", "DEFAULT");
        refreshAccountNow(app, profile);
        // The controllers are kept so the test can drive each lifecycle step by hand.
        ActivityController<SlideStackActivity> main = openMainScreen();
        ActivityController<SettingsActivity> settings = openSettings(main);

        // The PIN row of the settings, its switch, a PIN typed twice.
        Intent protectionOpen = clickRow(settings.get(), "app_protection");
        ActivityController<ProtectionSettingsActivity> protection =
                Robolectric.buildActivity(ProtectionSettingsActivity.class, protectionOpen).setup();
        clickRow(protection.get(), "app_protection_pin_enable");
        ShadowActivity.IntentForResult started = shadowOf(protection.get()).getNextStartedActivityForResult();
        ActivityController<PinChangeActivity> change = Robolectric.buildActivity(PinChangeActivity.class, started.intent).setup();
        enterPin(change.get(), "1234");
        enterPin(change.get(), "1234");
        assertTrue(change.get().isFinishing());
        // The change screen's result is passed back to the protection screen, which must then show
        // the switch checked.
        shadowOf(protection.get()).receiveResult(started.intent, shadowOf(change.get()).getResultCode(), null);
        assertTrue(((android.preference.CheckBoxPreference) protection.get().findPreference("app_protection_pin_enable")).isChecked());

        // Back to the main screen, left (the home key), back within the one-minute timeout: no PIN.
        change.pause().stop().destroy();
        protection.pause().stop().destroy();
        settings.pause();
        main.restart().resume();
        settings.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(asksForPin(main.get()));
        main.pause().stop();
        // Thirty seconds is within the one-minute timeout, so resuming must not start the PIN
        // screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(asksForPin(main.get()));

        // Left again, back two minutes later: the PIN screen.
        main.pause().stop();
        // Two minutes is past the timeout, so this resume must start PinValidateActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asksForPin(main.get()));
    }

    /** Sets the PIN on the change screen this intent starts, typed twice; the screen's result goes back to the protection settings. */
    private static void setPin(ProtectionSettingsActivity protection, ShadowActivity.IntentForResult started, String pin) throws Exception {
        PinChangeActivity change = Robolectric.buildActivity(PinChangeActivity.class, started.intent).setup().get();
        enterPin(change, pin);
        enterPin(change, pin);
        assertTrue(change.isFinishing());
        // Only the result code is passed back; the data intent is null.
        shadowOf(protection).receiveResult(started.intent, shadowOf(change).getResultCode(), null);
    }

    @Test
    public void aChangedPinIsTheOneAskedAndOffAsksNone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PinStorage storage = CommonDataManager.from(app).getPinStorage();
        MailboxProfile profile = new MailboxProfile("user@example.test", "secret");
        addAccount(app, profile, "type", "DEFAULT");
        refreshAccountNow(app, profile);
        Intent protectionOpen = clickRow(openSettings(), "app_protection");
        ProtectionSettingsActivity protection = Robolectric.buildActivity(ProtectionSettingsActivity.class, protectionOpen).setup().get();
        // Clicking the enable row starts the set-PIN screen, which setPin completes with 1234.
        clickRow(protection, "app_protection_pin_enable");
        setPin(protection, shadowOf(protection).getNextStartedActivityForResult(), "1234");

        // The change row: a new PIN, and the old one is refused.
        clickRow(protection, "app_protection_pin_change");
        setPin(protection, shadowOf(protection).getNextStartedActivityForResult(), "5678");
        // A new validate screen checks against the stored PIN: 1234 must be refused and 5678
        // accepted.
        PinValidateActivity validate = Robolectric.buildActivity(PinValidateActivity.class,
                new Intent(app, PinValidateActivity.class)).setup().get();
        enterPin(validate, "1234");
        assertTrue(current(validate) instanceof PinErrorFragment);
        enterPin(validate, "5678");
        assertTrue(validate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());

        // Switched off: no PIN is kept.
        clickRow(protection, "app_protection_pin_enable");
        // After the enable row is clicked a second time, storage must report no PIN.
        assertFalse(storage.isPinEnabled());
    }
}
