/*
 * Builds the pin screen in code: a title, a numeric password field capped by a length filter, and
 * a hidden fingerprint button. A text watcher calls onPinEntered as soon as the field holds
 * exactly mPinLength characters; checkPin runs a CheckPinEvent through the access machinery, and
 * onPinChecked gets its status and clears the field. The host activity must implement Titled,
 * LoadingStateHolder and ExitAllDialogListener for the helpers that cast it.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

import tormail.mail.ru.R;

/**
 * Base of the pin screens: a title and a field for the digits of the pin. Once all digits are in,
 * {@link #onPinEntered(PinCode)} gets the pin; the host activity swaps the screens and is told when
 * the pin is accepted.
 */
public abstract class BasePinFragment extends AbstractAccessFragment {

    private static final int DEFAULT_PIN_LENGTH = 4;

    private TextView mTitleView;
    private EditText mPinInput;
    private PinView mPinView;
    private int mPinLength = DEFAULT_PIN_LENGTH;

    public abstract void onPinEntered(PinCode pin);

    public abstract String getFragmentTag();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        mTitleView = new TextView(getActivity());
        mTitleView.setGravity(Gravity.CENTER);
        root.addView(mTitleView);
        mPinInput = new EditText(getActivity());
        // Digits only, shown masked.
        mPinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPinInput.setGravity(Gravity.CENTER);
        mPinInput.addTextChangedListener(new PinWatcher());
        root.addView(mPinInput);
        ImageButton fingerprintButton = new ImageButton(getActivity());
        fingerprintButton.setId(R.id.fingerprint_button);
        // Hidden by default; its id lets other code find it with findViewById.
        fingerprintButton.setVisibility(View.GONE);
        root.addView(fingerprintButton);
        // PinView reads the title's current color as its normal color, so it must be made after
        // the title exists and before any error color is set.
        mPinView = new PinView(mTitleView);
        // Applies the length filter to the new field; it is called here because setPinLength needs
        // mPinInput to exist, so it cannot run before onCreateView.
        setPinLength(mPinLength);
        return root;
    }

    protected void restoreState(Bundle savedInstanceState) {
    }

    protected void setTitle(int titleRes) {
        mTitleView.setText(titleRes);
        mPinView.setErrorMode(false);
    }

    protected void setErrorTitle(int titleRes) {
        mTitleView.setText(titleRes);
        // Same as setTitle but turns the title red until the next setTitle.
        mPinView.setErrorMode(true);
    }

    protected void setDefaultTitle() {
        setTitle(R.string.pin_required);
    }

    protected void setPinLength(int length) {
        mPinLength = length;
        // Replaces any earlier filters; input stops at length characters, so the watcher reaches
        // the full length exactly as the last digit is typed, the fourth one for the default of 4.
        mPinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    protected PinView getPinView() {
        return mPinView;
    }

    protected PinInputCallback getPinCallback() {
        return new PinInputCallback();
    }

    protected PinController getPinController() {
        return new PinController();
    }

    /**
     * Name of the preferences that keep the lock-out timer of the host screen.
     */
    protected String getPrefsName() {
        // Fails with ClassCastException if the host does not implement Titled.
        return ((Titled) getActivity()).getName();
    }

    protected void showFragment(BasePinFragment fragment) {
        ((LoadingStateHolder) getActivity()).showFragment(fragment);
    }

    protected void switchFragment(BasePinFragment fragment) {
        showFragment(fragment);
    }

    protected void showProgress(boolean show) {
        // The field is disabled while progress shows, so no second pin can be typed during a
        // check.
        mPinInput.setEnabled(!show);
        ((LoadingStateHolder) getActivity()).setLoadingState(show);
    }

    protected void runAccessEvent(BaseAccessEvent event) {
        onAccessEvent(event);
    }

    protected void checkPin(PinCode pin) {
        // The check goes through onAccessEvent of AbstractAccessFragment, and its result comes
        // back in CheckPinEvent.onComplete.
        runAccessEvent(new CheckPinEvent(this, pin));
    }

    protected void onPinChecked(CheckPinStatus status) {
        // The field is cleared whatever the status; the watcher then sees length 0, which matches
        // no positive pin length, so no new pin is entered.
        mPinInput.setText("");
    }

    /**
     * The pin could not be checked at all.
     */
    protected void onCheckFailed() {
        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The pin (or fingerprint) is accepted: the host closes with success.
     */
    protected void onPinAccepted() {
        Activity activity = getActivity();
        // The fragment may already be detached when this runs, and then nothing happens.
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * Shows whether the entered pin was wrong.
     */
    public static class PinView {
        private final TextView mTitle;
        private final int mNormalColor;

        PinView(TextView title) {
            mTitle = title;
            mNormalColor = title.getCurrentTextColor();
        }

        public void setErrorMode(boolean error) {
            mTitle.setTextColor(error ? Color.RED : mNormalColor);
        }
    }

    /**
     * Locks the field, or leads to signing out of every account.
     */
    public class PinInputCallback {
        public void setInputLocked(boolean locked) {
            // Screens with their own view (the lock-out one) have no pin field.
            if (mPinInput != null) {
                mPinInput.setEnabled(!locked);
            }
        }

        public void logout() {
            ((ExitAllDialogListener) getActivity()).showExitAllDialog();
        }
    }

    /**
     * Records an unlock that did not go through the pin field.
     */
    public class PinController {
        public void onAuthenticated() {
            ProtectionSettingsActivity.resetLastEnteredTime(getActivity());
        }
    }

    private class PinWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Equality is enough because the filter keeps longer text out; deleting a digit and
            // typing it again fires once more.
            if (s.length() == mPinLength) {
                onPinEntered(new PinCode(s.toString()));
            }
        }
    }

    /**
     * Checks the pin through the data manager and hands the status back to the fragment.
     */
    static class CheckPinEvent extends FragmentAccessEvent<BasePinFragment> {

        private static final long serialVersionUID = -4466931412281390165L;

        private final PinCode mPin;

        CheckPinEvent(BasePinFragment fragment, PinCode pin) {
            super(fragment);
            mPin = pin;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The event passes itself to checkPin as the callback.
            getDataManagerOrThrow().checkPin(mPin, this);
        }

        @Override
        public void onComplete(BasePinFragment fragment, CommandResult result) {
            Object status = result.getResult();
            // Any result that is not a CheckPinStatus, null included, becomes ERROR, so
            // onPinChecked always gets a status.
            fragment.onPinChecked(status instanceof CheckPinStatus ? (CheckPinStatus) status : CheckPinStatus.ERROR);
        }
    }
}
