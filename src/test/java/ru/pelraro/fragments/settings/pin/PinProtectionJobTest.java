package ru.pelraro.fragments.settings.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowActivity;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

import unnamed.PinConfirmFragment;
import unnamed.PinErrorFragment;
import unnamed.PinStorage;

/**
 * G4: a PIN is set from the protection settings through PinChangeActivity, then the validate
 * screen refuses wrong PINs, counting them up to the lock-out, and accepts the right one.
 */
@RunWith(RobolectricTestRunner.class)
public class PinProtectionJobTest {

    private static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types the PIN into the current screen and waits for the background check to come back. */
    private static void enterPin(FragmentActivity activity, String pin) throws InterruptedException {
        Fragment before = current(activity);
        EditText input = (EditText) ((ViewGroup) before.getView()).getChildAt(1);
        input.setText(pin);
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
        assertFalse(enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true));

        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("action_set_pin", started.intent.getAction());
        PinChangeActivity change = Robolectric.buildActivity(PinChangeActivity.class, started.intent).setup().get();
        enterPin(change, "1234");
        assertTrue(current(change) instanceof PinConfirmFragment);
        enterPin(change, "1234");
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertTrue(storage.isPinEnabled());

        PinValidateActivity validate = Robolectric.buildActivity(PinValidateActivity.class,
                new Intent(settings, PinValidateActivity.class)).setup().get();
        for (int i = 0; i < 3; i++) {
            enterPin(validate, "0000");
            assertTrue(current(validate) instanceof PinErrorFragment);
        }
        enterPin(validate, "9999");
        assertTrue(current(validate) instanceof ValidatePinOverflowErrorFragment);

        ValidatePinOverflowErrorFragment.setTimerState(settings, validate.getName(), 2);
        PinValidateActivity again = Robolectric.buildActivity(PinValidateActivity.class,
                new Intent(settings, PinValidateActivity.class)).setup().get();
        enterPin(again, "1234");
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
