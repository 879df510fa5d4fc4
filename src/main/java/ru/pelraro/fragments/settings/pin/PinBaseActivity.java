/*
 * Shared base for the PIN screens. It fixes the orientation, swaps PIN fragments in one container,
 * and offers a confirmation dialog whose positive answer finishes the activity with a fixed result
 * code. Subclasses add their first fragment with addFragment, and later fragments arrive through
 * showFragment, which replaces the current one.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentTransaction;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

import unnamed.BasePinFragment;
import unnamed.ConfirmationDialog;
import unnamed.ExitAllDialogListener;
import unnamed.ForgotPinListener;
import unnamed.LoadingStateHolder;
import unnamed.ResultReceiverDialog;
import unnamed.Titled;

public abstract class PinBaseActivity extends BaseMailActivity
        implements ResultReceiverDialog.ResultListener, LoadingStateHolder, ExitAllDialogListener, ForgotPinListener, Titled {

    @Override
    public void applyOrientationLock() {
        // A resource flag decides: when rotation is disabled the screen is forced to portrait,
        // otherwise the inherited lock applies.
        if (!isRotationEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.applyOrientationLock();
        }
    }

    private boolean isRotationEnabled() {
        return getResources().getBoolean(R.bool.enable_pin_settings_rotation);
    }

    /**
     * Empty by default; a subclass with a view to hide overrides it.
     */
    @Override
    public void setLoadingState(boolean isLoading) {
    }

    @Override
    public void showFragment(BasePinFragment fragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replacing keeps only one fragment in the container, tagged with its own tag so it can be
        // found again.
        transaction.replace(R.id.fragment_container, fragment, fragment.getFragmentTag());
        transaction.commit();
    }

    /**
     * Adds without removing anything, so both subclasses call it only when savedInstanceState is
     * null. That leaves fragments restored after recreation alone.
     */
    protected void addFragment(int containerViewId, BasePinFragment fragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(containerViewId, fragment, fragment.getFragmentTag());
        transaction.commit();
    }

    @Override
    public void showExitAllDialog() {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.forgot_pin_dialog_title,
                R.string.forgot_pin_dialog_message, R.string.logout, R.string.cancel);
        dialog.setRequestCode(RequestCode.EXIT_ALL);
        // commitAllowingStateLoss lets the dialog be added even after the activity state is saved,
        // where commit would throw; the dialog may then be lost on recreation.
        getSupportFragmentManager()
                .beginTransaction()
                .add(dialog, "exit_all_dialog_tag")
                .commitAllowingStateLoss();
    }

    @Override
    public void onResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only a confirmed EXIT_ALL dialog acts; cancelling, or any other request code, is
        // ignored.
        if (requestCode == RequestCode.EXIT_ALL && resultCode == Activity.RESULT_OK) {
            exitWithSuccess();
        }
    }

    private void exitWithSuccess() {
        setResult(7629);
        finish();
    }
}
