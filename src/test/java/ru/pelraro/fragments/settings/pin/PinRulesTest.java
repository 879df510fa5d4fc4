/*
 * Exercises the PIN store against Robolectric's application. Each test builds a PinStorage over
 * the app's shared preferences, sets a PIN through onPinCodeChanged, and checks the VALID or
 * INVALID verdicts of checkPin, both directly and through CheckPinCommand. It also checks that
 * clearing the PIN drops the fingerprint and timeout settings with it, and that PinCode equality
 * goes by its digits.
 */
package ru.pelraro.fragments.settings.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CheckPinCommand;
import unnamed.PinStorage;

/**
 * PIN storage and the check a PIN screen runs on each entered PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class PinRulesTest {

    private Application mApp;
    private PinStorage mStorage;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // A new PinStorage is built for every test, and Robolectric gives each test a fresh
        // application, so no PIN carries over from one test to the next.
        mStorage = new PinStorage(mApp);
    }

    @Test
    public void noStoredPinRefusesEveryPin() {
        assertFalse(mStorage.isPinEnabled());
        // With nothing stored, checkPin returns INVALID for any PIN, so an unset PIN never unlocks
        // anything.
        assertEquals(CheckPinStatus.INVALID, mStorage.checkPin(new PinCode("1234")));
    }

    @Test
    public void storedPinAcceptsItselfAndRefusesOthers() {
        mStorage.onPinCodeChanged(new PinCode("1234"));

        assertTrue(mStorage.isPinEnabled());
        assertEquals(CheckPinStatus.VALID, mStorage.checkPin(new PinCode("1234")));
        assertEquals(CheckPinStatus.INVALID, mStorage.checkPin(new PinCode("1235")));
        // The pin is kept encrypted, never as typed.
        String stored = mApp.getSharedPreferences("pin_storage", 0).getString("pin", null);
        // The raw value is read from the "pin_storage" preferences file under the key "pin", which
        // ties these two names to PinStorage's own; if either is renamed there, this check breaks.
        assertNotNull(stored);
        assertNotEquals("1234", stored);
    }

    @Test
    public void changedPinReplacesTheOldOne() {
        mStorage.onPinCodeChanged(new PinCode("1111"));
        // The second call overwrites the first, so only the latest PIN is accepted.
        mStorage.onPinCodeChanged(new PinCode("2222"));

        assertEquals(CheckPinStatus.INVALID, mStorage.checkPin(new PinCode("1111")));
        assertEquals(CheckPinStatus.VALID, mStorage.checkPin(new PinCode("2222")));
    }

    @Test
    public void checkPinCommandReportsTheStorageVerdict() {
        mStorage.onPinCodeChanged(new PinCode("4321"));

        // CheckPinCommand is given the storage and the entered PIN, and its execute returns the
        // same status that checkPin gives for that PIN.
        assertEquals(CheckPinStatus.VALID, new CheckPinCommand(mStorage, new PinCode("4321")).execute());
        assertEquals(CheckPinStatus.INVALID, new CheckPinCommand(mStorage, new PinCode("0000")).execute());
    }

    @Test
    public void clearPinTurnsProtectionOff() {
        mStorage.onPinCodeChanged(new PinCode("1234"));
        mStorage.setFingerprintEnabled(true);
        mStorage.setPinTimeout("MIN5");

        // clearPin resets all three settings set above together, not only the PIN.
        mStorage.clearPin();

        assertFalse(mStorage.isPinEnabled());
        assertFalse(mStorage.isFingerprintEnabled());
        // After clearing, the timeout is null rather than the "MIN5" set before it.
        assertEquals(null, mStorage.getPinTimeout());
        assertEquals(CheckPinStatus.INVALID, mStorage.checkPin(new PinCode("1234")));
    }

    @Test
    public void pinCodesCompareByDigits() {
        // Two separately built PinCodes with the same digits are equal, so comparison does not
        // depend on object identity.
        assertEquals(new PinCode("0420"), new PinCode("0420"));
        assertNotEquals(new PinCode("0420"), new PinCode("0421"));
    }
}
