/*
 * Hosts either PIN setup or PIN validation in one container, chosen by the intent action on first
 * creation. Validation shows the overflow-error fragment while the lock timer stored under this
 * activity's name is running, otherwise the fragment from PinErrorFragments.newInstance. A
 * successful VALIDATE_PIN result closes the screen.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ui.CustomToolbar;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

import unnamed.FinishActivityClickListener;
import unnamed.PinErrorFragments;
import unnamed.PinSetFragment;

public class PinChangeActivity extends PinBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_change);

        final CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new FinishActivityClickListener(this));

        // -100 marks a missing extra. Any other value is used as a string resource id, such as
        // R.string.pin_protection sent by PinProtectionPreference.
        int titleRes = getIntent().getIntExtra("pin_change_extra_key_title", -100);
        if (titleRes != -100) {
            toolbar.setTitle(getString(titleRes));
        }

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment. An unknown or missing action adds no fragment.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            if ("action_set_pin".equals(action)) {
                addFragment(R.id.fragment_container, new PinSetFragment());
            } else if ("action_validate_pin".equals(action)) {
                if (ValidatePinOverflowErrorFragment.isTimerRunning(this, getName())) {
                    addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
                } else {
                    addFragment(R.id.fragment_container, PinErrorFragments.newInstance(this));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyOrientationLock();
    }

    /**
     * This name keys the lock timer checked in onCreate, separately from PinValidateActivity's
     * timer.
     */
    @Override
    public String getName() {
        return "pin_lock_time_change";
    }

    @Override
    public void onForgotPinClicked() {

    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Any other request or result is left to the base class.
        if (requestCode == RequestCode.VALIDATE_PIN && resultCode == Activity.RESULT_OK) {
            finish();
        } else {
            super.onRequestResult(requestCode, resultCode, data);
        }
    }
}
