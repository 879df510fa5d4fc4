/*
 * Shows the account's masked phone and drives one server request from its action button. A tap
 * that passes the network check disables the button and submits CheckPhoneEvent. That event runs
 * deleteAccount or checkPhone depending on isAccountDeletion and shows progress. When it
 * completes, it hides progress and hands the status to onPhoneCheckComplete, which re-enables the
 * button and, on success, gives the host the login, remaining seconds and sent SMS count.
 */
package unnamed;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

import tormail.mail.ru.R;

/**
 * Shows the masked phone of the account and starts the phone check when the user asks to change
 * it (or the deletion, when the screen deletes the account).
 */
public class AccountPhoneSettingsFragment  extends AccountPhoneBaseFragment {
    private View mChangePhoneButton;
    private View.OnClickListener mChangePhoneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onChangePhoneClicked();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.account_phone_settings, null);

        loadAvatar(root);
        bindAccountInfo(root);
        mChangePhoneButton = root.findViewById(R.id.change_phone_button);
        // In deletion mode only the label changes, and the same click path leads to deleteAccount
        // inside CheckPhoneEvent.
        if (isAccountDeletion()) {
            ((TextView) mChangePhoneButton).setText(R.string.delete_account);
        }
        mChangePhoneButton.setOnClickListener(mChangePhoneClickListener);
        ImageView background = (ImageView) root.findViewById(R.id.picture_background);
        ImageBackgroundLoader.create(getActivity(), background, R.color.main_background_color).load();
        return root;
    }

    protected void showPhone(View parent) {
        ((TextView) parent.findViewById(R.id.phone)).setText(getMaskedPhone());
    }

    @Override
    public void onResume() {
        super.onResume();
        View root = getView();
        // The phone is shown again on every resume, so a number changed while the screen was
        // hidden is picked up.
        showPhone(root);
    }

    @Override
    protected String getPhone() {
        return AccountPhoneSettingsActivity.getPhone(getActivity(), getAccountLogin());
    }

    @Analytics
    private void onChangePhoneClicked() {
        // Without network nothing is submitted and the button stays enabled; the analytics event
        // below is logged either way.
        if (checkNetworkAvailable(R.string.no_internet_request_code)) {
            // Disabled to block repeat taps until onPhoneCheckComplete enables it again.
            mChangePhoneButton.setEnabled(false);
            onAccessEvent(new CheckPhoneEvent(this));
        }
        ContextWrapper activity;
        // A detached fragment has no activity, so a DetachedContext stands in and the event is not
        // logged.
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("ConfirmOld_RequestCode"));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLogger.from(activity).logEvent("PhoneNumber_Action", map);
        }
    }

    private void onPhoneCheckComplete(CommandStatus<?> status) {
        // The result can arrive after the fragment was detached, and then neither the button nor
        // the host is touched.
        if (isAdded()) {
            mChangePhoneButton.setEnabled(true);
            if (status instanceof CommandStatus.OK) {
                // The OK data is cast to DeleteAccountCommand.Result for both the check and the
                // deletion, so both commands must return that type.
                DeleteAccountCommand.Result result = (DeleteAccountCommand.Result) status.getData();
                String accountLogin = result.getLogin();
                int remainingSeconds = result.getRemainingSeconds();
                int sentSmsCount = result.getSentSmsCount();
                getPhoneChangeHost().onPhoneChecked(accountLogin, remainingSeconds, sentSmsCount);
            } else {
                handleCommandError(status);
            }
        }
    }

    /**
     * Passes itself to the data manager call, so the result comes back through its onComplete.
     */
    static class CheckPhoneEvent extends FragmentAccessEvent<AccountPhoneSettingsFragment> {
        private static final long serialVersionUID = 7265814342663981031L;

        protected CheckPhoneEvent(AccountPhoneSettingsFragment component) {
            super(component);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            AccountPhoneSettingsFragment component = getFragmentOrThrow();
            if (component.isAccountDeletion()) {
                getDataManagerOrThrow().deleteAccount(holder, component.getAccountLogin(), this);
            } else {
                getDataManagerOrThrow().checkPhone(holder, component.getAccountLogin(), this);
            }
            // Progress is shown only after the request was submitted without an exception.
            component.showProgress();
        }

        @Override
        public void onComplete(AccountPhoneSettingsFragment component, CommandResult command) {
            component.hideProgress();
            component.onPhoneCheckComplete((CommandStatus<?>) command.getResult());
        }
    }
}
