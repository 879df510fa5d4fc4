/*
 * Password login fragment that can route sign-in through an IMAP server check instead of the
 * parent flow. authenticate sends external addresses whose domain is in the direct_auth_domains
 * resource list straight to an ImapServerCheckTask, and other logins go to the parent. When a
 * failure carries the switch-to-IMAP status, onAuthFailed starts the same check, optionally with
 * servers parsed from the result bundle. A bundle carrying a check-result string is mapped by
 * handleCheckResult to an error, an invalid-credentials message or success over IMAP, and an
 * account-pick request in an auth result is forwarded as a message.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.Message;
import ru.pelraro.mailapp.BaseAuthDelegate;
import ru.pelraro.mailbox.content.ImapServerInfo;
import ru.pelraro.mailbox.content.MailboxProfile;

import tormail.mail.ru.R;

public class DirectAuthLoginFragment extends PasswordLoginFragment {

    public static DirectAuthLoginFragment newInstance(String email, Bundle data) {
        DirectAuthLoginFragment fragment = new DirectAuthLoginFragment();
        fragment.initArguments(email, data);
        return fragment;
    }

    private boolean shouldUseDirectAuth(String email) {
        // A null login never takes the direct path, which also keeps the non-null precondition of
        // isDirectAuthRequired.
        return email != null && isDirectAuthRequired(email);
    }

    private boolean isDirectAuthRequired(@NonNull String email) {
        boolean external = !BaseAuthDelegate.isInternalAccount(getContext(), email);
        // The domain comes from the lower-cased address, so listed domains must be lower case to
        // match; an internal account is excluded even when its domain is listed.
        String domain = Authenticator.extractDomain(email.toLowerCase());
        String[] domains = getContext().getResources().getStringArray(R.array.direct_auth_domains);
        return external && Arrays.asList(domains).contains(domain);
    }

    @Override
    public void authenticate(String login, String password, Authenticator.Type type, Bundle bundle) {
        if (shouldUseDirectAuth(login)) {
            startServerCheck(new ImapServerCheckTask(getContext(), type, login, password, getAuthCallback()));
        } else {
            super.authenticate(login, password, type, bundle);
        }
    }

    @Override
    public void onAuthFailed(Bundle bundle) {
        String result = bundle.getString("extra_check_result");
        // -1 is the fallback when no reason code is present, so only an explicit switch status
        // triggers the IMAP retry.
        int errorCode = bundle.getInt("error_reason_code", -1);
        // A check result wins over any error code in the same bundle.
        if (result != null) {
            handleCheckResult(result, bundle);
        } else if (errorCode == AccountLoginCommand.STATUS_SWITCH_TO_IMAP) {
            // The retry reuses the login and password already entered, with the default type
            // rather than the one first given to authenticate.
            Authenticator.Type type = Authenticator.Type.DEFAULT;
            String login = getLogin();
            String password = getPassword();
            AuthCallback callback = getAuthCallback();
            ImapServerCheckTask task;
            if (bundle.containsKey("imap_settings")) {
                List<ImapServerInfo> serverList = ImapProvidersLoader.parseDefaultServers(bundle.getString("imap_settings"));
                task = new ImapServerCheckTask(getContext(), type, login, password, callback, serverList);
            } else {
                task = new ImapServerCheckTask(getContext(), type, login, password, callback);
            }
            startServerCheck(task);
        } else {
            super.onAuthFailed(bundle);
        }
    }

    private void handleCheckResult(String result, Bundle bundle) {
        // Any other result string is ignored and leaves the screen unchanged.
        switch (result) {
            case "check_result_error":
                showError(null);
                break;
            case "check_result_invalid_credentials":
                showInvalidCredentials();
                break;
            case "check_result_ok":
                // Success is tagged with the IMAP transport in the same bundle before it is passed
                // on.
                bundle.putString("extra_transport", MailboxProfile.TransportType.IMAP.toString());
                onAuthSucceeded(bundle);
                break;
        }
    }

    @Override
    protected void handleAuthResult(Bundle bundle) {
        if (bundle != null && bundle.containsKey("com.my.auth.PICK_ACCOUNT")) {
            handlePickAccount(bundle);
        } else {
            super.handleAuthResult(bundle);
        }
    }

    private void handlePickAccount(Bundle bundle) {
        Bundle accountPickerParams = bundle.getBundle("com.my.auth.PICK_ACCOUNT");
        getMessageHandler().onMessageHandle(new Message(Message.Id.START_PICK_ACCOUNT, accountPickerParams));
    }
}
