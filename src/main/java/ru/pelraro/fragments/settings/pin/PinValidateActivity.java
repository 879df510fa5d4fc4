/*
 * Screen that checks the PIN over a loaded background image, drawn behind a dark status bar. On
 * first creation it shows the overflow-error fragment while the lock timer under this activity's
 * name runs, otherwise the fragment from PinErrorFragments. The forgot-PIN button opens the base
 * class's exit-all confirmation, and the button is hidden whenever a fragment reports loading.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import tormail.mail.ru.R;

import unnamed.ImageBackgroundLoader;
import unnamed.PinErrorFragments;

public class PinValidateActivity extends PinBaseActivity {

    private View forgotPinButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView. On API 21 and up, content is laid out under
        // the status bar, which gets the dark color.
        setupStatusBar();
        setContentView(R.layout.pin_validate);

        forgotPinButton = findViewById(R.id.forgot_pin_button);

        ImageBackgroundLoader.create(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color).load();
        setupForgotPinButton();

        if (savedInstanceState == null) {
            if (ValidatePinOverflowErrorFragment.isTimerRunning(this, getName())) {
                addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
            } else {
                addFragment(R.id.fragment_container, PinErrorFragments.newInstance(this));
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusbar_dark));
        }
    }

    @Override
    public void setLoadingState(boolean isLoading) {
        // INVISIBLE keeps the button's space in the layout, so nothing shifts while loading.
        forgotPinButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Empty, with no super call, so the inherited check does not run on this screen.
     */
    @Override
    protected void checkPinAccess() {
    }

    private void setupForgotPinButton() {
        findViewById(R.id.forgot_pin_button).setOnClickListener(new ForgotPinClickListener());
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyOrientationLock();
    }

    @Override
    public String getName() {
        // Key for the lock timer, distinct from PinChangeActivity's.
        return "pin_lock_time_validate";
    }

    @Override
    public void onForgotPinClicked() {
        ProtectionSettingsActivity.resetLastEnteredTime(this);
    }

    /**
     * Sends a click on the forgot-PIN button to the base class's exit-all dialog; a confirmed
     * dialog then finishes the activity through onResult.
     */
    class ForgotPinClickListener implements View.OnClickListener {
        private ForgotPinClickListener() {
        }

        @Override
        public void onClick(View v) {
            showExitAllDialog();
        }
    }
}
