/*
 * Shared base for the phone-number settings screens. It reads the account login and deletion flag
 * from the activity's intent and the phone from fragment arguments, and fills in the account name,
 * e-mail and avatar from AccountManager user data. It also gives subclasses a network check, a
 * progress dialog and error reporting to use around their server commands. The hosting activity is
 * held as a PhoneChangeHost between attach and detach, and subclasses report results to it through
 * getPhoneChangeHost. A subclass calls showProgress when a request starts, hideProgress when it
 * ends, and handleCommandError on failure, which shows a toast and logs an analytics event.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.widget.PhoneEditor;

import tormail.mail.ru.R;

public class AccountPhoneBaseFragment extends AbstractAccessFragment {

    private DataManager dataManager;

    private PhoneChangeHost host;

    /**
     * Dialog shown by showProgress; it is null when none is showing, so hideProgress can safely be
     * called more than once.
     */
    protected ProgressDialogWrapper progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement PhoneChangeHost; the reference is dropped on detach,
        // so getPhoneChangeHost returns null while detached.
        host = CommonUtils.castTo(activity, PhoneChangeHost.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Read from the hosting activity's intent, so every phone fragment in that activity works on
     * the same account.
     */
    protected String getAccountLogin() {
        return getActivity().getIntent().getStringExtra("account_login");
    }

    /**
     * Opened from "delete account": the phone's code confirms the deletion.
     */
    protected boolean isAccountDeletion() {
        return getActivity().getIntent().getBooleanExtra("delete_account", false);
    }

    /**
     * Comes from the fragment arguments and may be absent; getMaskedPhone handles the empty case.
     */
    protected String getPhone() {
        return getArguments().getString("phone");
    }

    protected String getMaskedPhone() {
        String maskedPhone;
        // With no phone, the platform's example number is masked using its full length as the
        // count; a real phone is masked with a count of 4.
        if (TextUtils.isEmpty(getPhone())) {
            String number = PhoneEditor.getExampleNumber(getActivity());
            maskedPhone = PhoneEditor.maskNumber(number, number.length(), '*');
        } else {
            maskedPhone = PhoneEditor.maskNumber(getPhone(), 4, '*');
        }
        return maskedPhone;
    }

    /**
     * The layout must contain account_email, while account_name is optional and is hidden when the
     * account has no stored name.
     */
    protected void bindAccountInfo(View view) {
        ((TextView) view.findViewById(R.id.account_email)).setText(getAccountLogin());
        TextView nameView = (TextView) view.findViewById(R.id.account_name);
        if (nameView != null) {
            String fullName = getAccountFullName(getAccountLogin());
            if(TextUtils.isEmpty(fullName)) {
                nameView.setVisibility(View.GONE);
            } else{
                nameView.setText(fullName);
                nameView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins the first and last name with a space and then trims, so a missing part leaves no stray
     * space. First "A" and last null give "A ", trimmed to "A". Both null give "", which
     * bindAccountInfo treats as having no name.
     */
    private String getAccountFullName(String accountName){
        Account account = new Account(accountName, "tormail.pelraro.ru");
        AccountManager manager = AccountManager.get(getActivity().getApplicationContext());
        String firstName = manager.getUserData(account, "account_key_first_name");
        String lastName = manager.getUserData(account, "account_key_last_name");
        return ((firstName == null ? "" : firstName)
                + " "
                + (lastName == null ? "" : lastName)).trim();
    }

    /**
     * Only the first name is passed to the image loader as the displayed name for the avatar.
     */
    protected void loadAvatar(View view) {
        Account account = new Account(getAccountLogin(), "tormail.pelraro.ru");
        AccountManager manager = AccountManager.get(getActivity().getApplicationContext());
        String displayedName = manager.getUserData(account, "account_key_first_name");
        ((MailApplication) getActivity().getApplicationContext()).getImageLoader().displayAvatar((ImageView) view.findViewById(R.id.account_avatar),
                getAccountLogin(), displayedName, getActivity());

    }

    /**
     * When offline, shows messageRes as a long toast and returns false, so the caller returns
     * before starting a request.
     */
    protected boolean checkNetworkAvailable(int messageRes) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), messageRes, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Chooses the toast text and the analytics key. The retry-limit status is checked first, so it
     * wins even if it carries data. Integer data is taken as a string resource id with the generic
     * key, and a ResponseError supplies both its own key and its own message.
     */
    protected void handleCommandError(CommandStatus<?> commandStatus) {
        String errorKey;
        int statusRes;

        if (commandStatus instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            errorKey = "connection_timeout";
            statusRes = R.string.request_timed_out;

        } else if (commandStatus.getData() instanceof Integer) {
            statusRes = (Integer) commandStatus.getData();
            errorKey = "request_error";

        } else if (commandStatus.getData() instanceof ExpandedTornadoResponseProcessor.ResponseError) {
            final ExpandedTornadoResponseProcessor.ResponseError responseError = (ExpandedTornadoResponseProcessor.ResponseError) commandStatus.getData();
            errorKey = responseError.errorKey;
            statusRes = responseError.messageRes;

        } else {
            errorKey = "request_error";
            statusRes = R.string.unable_to_complete_request;
        }
        showError(statusRes, errorKey);
    }

    @Analytics
    private void showError(int statusRes, String errorKey) {
        Toast.makeText(getActivity(), statusRes, Toast.LENGTH_LONG).show();
        ContextWrapper context;
        // The toast is shown in every case, but the analytics event is sent only while the
        // fragment is added; otherwise a DetachedContext is used and logging is skipped.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null errorKey into the text "null" instead of throwing.
        params.put("Error", String.valueOf(errorKey));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PhoneNumber_Error", params);
        }
    }

    protected void showProgress() {
        // The dialog is kept in progressDialog so that hideProgress, called when a command
        // completes, can dismiss it.
        progressDialog = ProgressDialogWrapper.createAndShow(getActivity(), null, getString(R.string.loading));
        progressDialog.show();
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns null outside the span between attach and detach, which is why result handlers check
     * isAdded before using it.
     */
    public PhoneChangeHost getPhoneChangeHost() {
        return host;
    }

}
