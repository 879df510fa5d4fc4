/*
 * Turns the shared new-mail screen into a feedback form and sends it to a feedback address.
 * createContentView hides the recipient and subject views and pre-fills the body with device, app,
 * account, network, locale and time-zone details. Send validation checks only the body, against
 * that pre-filled text. On send, if the debug checkbox is ticked, a CollectDebugInfoEvent runs
 * CollectDebugInfoCmd through the data manager while a progress dialog is shown, and the parent
 * send runs only after the command returns an OK file. Otherwise the parent send runs at once with
 * no debug file. The file is kept in debugInfoFile, and getAttachmentsEditor adds it to the
 * attachments that fillPersistParams saves.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.Cancellable;
import unnamed.CancelConfirmDialog;
import unnamed.CollectDebugInfoCmd;
import unnamed.CollectDebugInfoDialogFragment;
import unnamed.CommandResult;
import unnamed.DetachedContext;
import unnamed.LifecycleTasks;

public class FeedbackFragment extends NewMailFragment {
    /**
     * Pre-filled body text, kept so that FeedbackBodyValidator can compare the current body
     * against it; it is set in createContentView, so validation must not run before the view
     * exists.
     */
    private String feedbackBody;
    private CheckBox debugInfoCheckBox;

    /**
     * Debug archive for the send that is in progress; sendWithDebugInfo sets it just before the
     * parent send, and null means no extra attachment.
     */
    @Nullable
    private File debugInfoFile;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the long pre-filled
        // body can still be scrolled instead of being covered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.createContentView(inflater, container, savedInstanceState);
        // hide recipient, subject and divider views
        fragmentView.findViewById(R.id.to).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.copy).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.blind_copy).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.gray_line_divider3).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.gray_line_divider_5).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.theme_layout).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.subject).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.subject_label).setVisibility(View.GONE);
        // Kept in a field because sendMessage reads its checked state when the user sends.
        debugInfoCheckBox = (CheckBox) fragmentView.findViewById(R.id.checkbox_attach_debug_information);
        debugInfoCheckBox.setVisibility(View.VISIBLE);
        EditText bodyField = (EditText) fragmentView.findViewById(R.id.mailbox_create_new_body);
        // The body is rebuilt each time the view is created, so it reflects the current accounts
        // and network at that moment.
        feedbackBody = buildFeedbackBody();
        bodyField.setText(feedbackBody);
        return fragmentView;
    }

    private UserDataValidator.Result getFeedbackValidationResult() {
        // The validator is given the pre-filled text and the current body text, so it can decide
        // whether the user actually wrote anything.
        return new FeedbackBodyValidator(feedbackBody).getValidationResult(bodyField.getText().toString());
    }

    @Override
    protected List<UserDataValidator.Result> collectSendValidationResults() {
        List<UserDataValidator.Result> results = new ArrayList<UserDataValidator.Result>();
        // Only the body result is returned, because the recipient is filled in by
        // fillPersistParams rather than typed by the user.
        results.add(getFeedbackValidationResult());
        return results;
    }

    @Override
    protected void fillPersistParams(SendMessagePersistParamsImpl params) {
        // Cc and Bcc are always sent empty because their fields are hidden, and the attachment
        // state comes from getAttachmentsEditor so that a debug file set for this send is
        // included.
        params.setTo(getFeedbackAddress());
        params.setSubject(getFeedbackSubject());
        params.setMessageBodyPlain(getBodyText());
        params.setCc("");
        params.setBcc("");
        params.setLogin(getLogin());
        params.saveAttachmentsEditorState(getAttachmentsEditor().saveState());
        params.setSendMessageType(getSendMessageType());
    }

    @Override
    protected AttachmentsEditor getAttachmentsEditor() {
        AttachmentsEditor attachmentsEditor = super.getAttachmentsEditor();
        // When debugInfoFile is set, a new editor is built from the base one and the file is added
        // to it; otherwise the base editor is returned unchanged.
        if (debugInfoFile != null) {
            attachmentsEditor = new AttachmentsEditor(attachmentsEditor);
            attachmentsEditor.addFiles(debugInfoFile);
        }
        return attachmentsEditor;
    }

    private String getFeedbackAddress() {
        String feedbackEmail = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("preference_feedback_account_override", "");
        // A missing or empty override preference falls back to the built-in feedback address
        // resource.
        return TextUtils.isEmpty(feedbackEmail) ? getString(R.string.feedback_email) : feedbackEmail;
    }

    private String getFeedbackSubject() {
        // Fields are joined with "|", giving "App|Android <release>|<model>|<app name> <version>,
        // tor|<subject text>".
        return "App|Android " +
                android.os.Build.VERSION.RELEASE + "|" + android.os.Build.MODEL + "|" +
                getActivity().getResources().getString(R.string.about_dialog_app_name) + " " +
                getActivity().getResources().getString(R.string.app_version) + ", tor|" +
                subjectField.getText().toString();
    }

    private String buildFeedbackBody() {
        // The body starts with a "=====" framed request text, followed by one "label value" line
        // for each item of device and app information.
        String additionalInfo = "=====\n" +
                getString(R.string.feedback_please_text) +
                "=====\n";
        additionalInfo += getString(R.string.feedback_os) + android.os.Build.VERSION.RELEASE + ", " + android.os.Build.DISPLAY + "\n";
        additionalInfo += getString(R.string.google_play_services) + ": " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + "\n";
        additionalInfo += getString(R.string.feedback_device) + getDeviceName() + "\n";
        additionalInfo += getString(R.string.feedback_app) + getActivity().getResources().getString(R.string.app_version) + ", tor\n";
        additionalInfo += getString(R.string.feedback_user) + getAccountLogins() + "\n";
        // The count comes from the same account list that getAccountLogins joins on the line
        // above.
        additionalInfo += getString(R.string.feedback_accounts_count) + dataManager.getAccounts().size() + "\n";
        additionalInfo += getString(R.string.feedback_net_status) + getNetworkStatus(getActivity().getApplicationContext()) + "\n";
        String languageInfo = getString(R.string.feedback_language);
        String countryInfo = getString(R.string.feedback_country);
        // getISO3Language and getISO3Country throw MissingResourceException when the locale has no
        // three-letter code. In that case both lines fall back to the locale's toString form.
        try {
            languageInfo += getResources().getConfiguration().locale.getISO3Language() + "\n";
            countryInfo += getResources().getConfiguration().locale.getISO3Country() + "\n";
        } catch (MissingResourceException e) {
            languageInfo += getResources().getConfiguration().locale + "\n";
            countryInfo += getResources().getConfiguration().locale + "\n";
        }
        additionalInfo += languageInfo;
        additionalInfo += countryInfo;
        // Time zone as its short non-daylight name followed by its ID, separated by a space.
        additionalInfo += getString(R.string.time_zone) + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + " " + TimeZone.getDefault().getID() + "\n";

        // The three leading newlines leave empty lines for the user to type above the info block;
        // isUnchanged checks for this prefix.
        return "\n\n\n" + additionalInfo;
    }

    private String getAccountLogins() {
        StringBuilder loginsBuilder = new StringBuilder();
        // Each login is followed by ", ", and the last separator is trimmed afterwards.
        for (MailboxProfile profile : getAccountProfiles()) {
            loginsBuilder.append(profile.getLogin()).append(", ");
        }
        return removeTrailingSeparator(loginsBuilder).toString();
    }

    private static StringBuilder removeTrailingSeparator(StringBuilder accountLoginsBuilder) {
        return accountLoginsBuilder.replace(accountLoginsBuilder.lastIndexOf(", "), accountLoginsBuilder.length(), "");
    }

    private List<MailboxProfile> getAccountProfiles() {
        return dataManager.getAccounts();
    }

    public static String getNetworkStatus(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A missing active network and one that is neither connected nor connecting both report no
        // connection.
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return context.getString(R.string.feedback_no_connection);
        }
        if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {
            return context.getString(R.string.feedback_wifi_connection);
        }
        // For mobile data the subtype name is reported as is, such as "LTE", and is not mapped to
        // a string resource.
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return activeNetwork.getSubtypeName();
        }
        return context.getString(R.string.feedback_unknown_connection);
    }

    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // This avoids repeating the brand. Manufacturer "LGE" with model "Nexus 5" gives "LGE
        // Nexus 5", while a model that already begins with the manufacturer string is returned
        // alone. The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Override
    public boolean isUnchanged() {
        // The form counts as unchanged while there are no attachment changes, the subject is empty
        // and the body still begins with the three newlines from buildFeedbackBody. Typing above
        // the info block, as in "hi\n\n\n=====...", breaks that prefix and counts as a change,
        // while edits below the prefix do not.
        return !getAttachmentsEditor().hasChanges()
                && bodyField.getText().toString().startsWith("\n\n\n")
                && subjectField.getText().toString().length() == 0;
    }

    @Override
    public void showSaveDraftDialog() {
        // The dialog is shown through LifecycleTasks so that it runs only while the activity is
        // visible.
        LifecycleTasks.create(getActivity())
                .runSafely(new Runnable() {
                    @Override
                    public void run() {
                        new CancelConfirmDialog().show(getFragmentManager(), "feedback_closing_dialog");
                    }
                }).get();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The attach item is added before the parent adds its own items.
        addAttachMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void addAttachMenuItem(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_add_attach, Menu.NONE, R.string.action_attach_add);
        // IF_ROOM places the item in the action bar when space allows and in the overflow menu
        // otherwise.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.ic_action_attach);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_add_attach:
                // Attach opens the gallery picker; every other item goes to the parent handler.
                pickAttachmentsFromGallery();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Analytics
    @Override
    protected void sendMessage() {
        // When the box is ticked, sending is asynchronous and happens in
        // CollectDebugInfoEvent.onCommandComplete. The null check covers a send before the view
        // has been created. The analytics below run straight away on both paths, so the event is
        // logged even if debug collection is later cancelled.
        if (debugInfoCheckBox != null && debugInfoCheckBox.isChecked()) {
            onAccessEvent(new CollectDebugInfoEvent(this));
        } else {
            sendWithDebugInfo((File) null);
        }
        // analytics
        ContextWrapper context;
        // When the fragment is detached, a DetachedContext stands in, and the check further down
        // then skips logging.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        // Put all required parameters
        final Map<String, String> params = new LinkedHashMap<String, String>();

        // Action
        params.put("Action", String.valueOf("Send"));
        // send event
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Feedback_Action", params);
        }
    }

    void startScaleDialog(Cancellable cancellable) {
        // The dialog holds the command as its cancellable task so the user can stop collection,
        // and it reports to this fragment under the COLLECT_DEBUG_INFO request code.
        CollectDebugInfoDialogFragment dialog = CollectDebugInfoDialogFragment.newInstance(getActivity());
        dialog.setTask(cancellable);
        dialog.setTargetFragment(this, RequestCode.COLLECT_DEBUG_INFO.id());
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, at the cost of the dialog not being restored.
        getFragmentManager().beginTransaction()
                .add(dialog, "collecting_debug_info")
                .commitAllowingStateLoss();
    }

    void dismissDebugInfoDialog() {
        // The lookup uses the same tag as startScaleDialog, and nothing happens if the dialog is
        // already gone.
        Fragment dialog = getFragmentManager().findFragmentByTag("collecting_debug_info");
        if (dialog != null) {
            ((CollectDebugInfoDialogFragment) dialog).dismiss();
        }
    }

    private void sendWithDebugInfo(@Nullable File debugInfoFile) {
        // The field must be assigned before the parent send, because the parent send reaches
        // getAttachmentsEditor and fillPersistParams. Passing null also clears a file left over
        // from an earlier send.
        this.debugInfoFile = debugInfoFile;
        FeedbackFragment.super.sendMessage();
    }

    /**
     * Runs debug collection for a fragment through the data manager and resumes the send from the
     * command callback, with no reference held to the fragment beyond the event's own.
     */
    public static class CollectDebugInfoEvent extends FragmentAccessEvent<FeedbackFragment> {
        protected CollectDebugInfoEvent(FeedbackFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            Context context = getFragmentOrThrow().getContext();
            CollectDebugInfoCmd cmd = new CollectDebugInfoCmd(context);
            // The dialog is shown before the command is submitted, so it can cancel the command
            // from the start.
            getFragmentOrThrow().startScaleDialog(cmd);
            getDataManagerOrThrow().submitRequest(cmd, this);
        }

        @Override
        public void onCommandComplete(CommandResult result) {
            super.onCommandComplete(result);
            // A null fragment means it is gone, so neither the send nor the dismissal happens.
            FeedbackFragment fragment = getFragment();
            if (fragment != null) {
                // Only a command that was not cancelled and returned CommandStatus.OK leads to a
                // send, with the OK data used as the attachment file. A cancelled or failed
                // command sends nothing.
                if (!result.isCancelled() && result.getResult() instanceof CommandStatus.OK) {
                    File file = (File) ((CommandStatus) result.getResult()).getData();
                    fragment.sendWithDebugInfo(file);
                }
                // The dialog is dismissed whether or not the message was sent.
                fragment.dismissDebugInfoDialog();
            }
        }
    }
}
