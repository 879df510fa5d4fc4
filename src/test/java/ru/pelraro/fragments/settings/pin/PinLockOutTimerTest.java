/*
 * Robolectric tests for the static timer helpers of ValidatePinOverflowErrorFragment: the
 * remaining-time arithmetic, and the timer state kept in a named shared preferences file.
 */
package ru.pelraro.fragments.settings.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lock-out timer that the fourth wrong PIN in a row starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockOutTimerTest {

    @Test
    public void lockOutTimerCountsDownFromThirtySeconds() {
        // 30 s left, saved at 100 000 ms, now 112 500 ms: 12 whole seconds have passed.
        assertEquals(18L, ValidatePinOverflowErrorFragment.calculateRemaining(30L, 100000L, 112500L));
        // Forty seconds after the stop time (140000 − 100000 ms), the 30 s wait has fully run out,
        // so the result is 0 and not a negative count.
        assertEquals(0L, ValidatePinOverflowErrorFragment.calculateRemaining(30L, 100000L, 140000L));
        // A stop time after now (the clock restarted) counts as the whole wait gone by.
        assertEquals(0L, ValidatePinOverflowErrorFragment.calculateRemaining(30L, 200000L, 1000L));
    }

    @Test
    public void resetTimerStopsTheLockOut() {
        Application app = RuntimeEnvironment.getApplication();
        ValidatePinOverflowErrorFragment.setTimerState(app, "pin_test", 2);
        assertFalse(ValidatePinOverflowErrorFragment.isTimerRunning(app, "pin_test"));

        ValidatePinOverflowErrorFragment.resetTimer(app, "pin_test");
        // Reset writes 0 under pref_pin_enter_timer_state; the default of -1 tells a missing key
        // apart from the reset value.
        assertEquals(0, app.getSharedPreferences("pin_test", 0).getInt("pref_pin_enter_timer_state", -1));
        assertFalse(ValidatePinOverflowErrorFragment.isTimerRunning(app, "pin_test"));
    }
}
