/*
 * Composes a message to oneself and calls sendOrScale(false) when the fragment is first created.
 * Validation errors, too many attachments, no connection or a cancelled progress dialog each make
 * the host activity show the compose content. If that happens while the fragment has no activity,
 * a pending flag records it. The flag survives recreation through the saved bundle and is replayed
 * in onAttach.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.RequestCode;

public class SendToMyselfFragment extends ComposeMailFragment {
    /**
     * Set when showMailFragment runs without an activity; cleared when it is replayed in onAttach.
     */
    private boolean pendingShowMailFragment = false;

    public static SendToMyselfFragment newInstance(NewMailParameters newMailParameters) {
        SendToMyselfFragment fragment = new SendToMyselfFragment();
        Bundle arguments = createArguments(newMailParameters, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != savedInstanceState) {
            // Restores a show request that arrived while the previous instance had no activity.
            pendingShowMailFragment = savedInstanceState.getBoolean("send_show_mail_fragment", false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingShowMailFragment) {
            pendingShowMailFragment = false;
            showMailFragment();
        }
    }

    @Override
    @Analytics
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);

        // sendOrScale runs only for a fresh fragment, so a restored instance does not repeat it;
        // the analytics event below is logged in both cases.
        if (null == savedInstanceState) {
            sendOrScale(false);
        }

        // A detached fragment gets a stub context, and no event is sent for it
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Send"));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.from(activity).logEvent("MailToMyself_Action", params);
        }
    }

    @Override
    protected void showValidationError(UserDataValidator.Result result) {
        showMailFragment();
        super.showValidationError(result);
    }

    @Override
    protected void showTooManyAttachmentsDialog() {
        showMailFragment();
        super.showTooManyAttachmentsDialog();
    }

    @Override
    protected void onSendFailedNoInternet(CommandResult commandResult) {
        showMailFragment();
        super.onSendFailedNoInternet(commandResult);
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // A cancelled progress dialog is handled here and not passed on to the base.
        if (RequestCode.PROGRESS.equals(requestCode) && resultCode == Activity.RESULT_CANCELED) {
            showMailFragment();
        } else {
            super.onRequestResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("send_show_mail_fragment", this.pendingShowMailFragment);
    }

    private void showMailFragment() {
        // The host activity has to implement MailFragmentHost, otherwise this cast fails.
        MailFragmentHost activity = (MailFragmentHost) getActivity();
        if (activity == null) {
            this.pendingShowMailFragment = true;
        } else {
            activity.showContent();
        }
    }

    @Override
    protected boolean hasAttachments() {
        // Always reports attachments, regardless of what the editor holds.
        return true;
    }

    public interface MailFragmentHost {
        void showContent();
    }
}
