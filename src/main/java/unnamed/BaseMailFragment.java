/*
 * Loads one mail message through the data manager and pre-fills a compose screen from it.
 * createContentView calls initContent, which reads the parameters and content types from the
 * arguments and sends a LoadMessageEvent. That event's access starts the fetch and shows a
 * progress dialog, and its onComplete hides the dialog and passes the command to onMessageResult.
 * On success the message is kept and marked read if new, and fillFields copies the values from
 * initFieldValues into the views unless the view was recreated from saved state; on failure a
 * retry block is shown. isUnchanged later compares the fields with the same derived values, and
 * subclasses decide when sending is enabled.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailHeaderView;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.writemail.FilledMailActivity;
import tormail.mail.ru.R;

/**
 * @noinspection deprecation
 */
public abstract class BaseMailFragment extends NewMailFragment implements
        NewMailHeaderView.VisibilityListener {


    /**
     * Shows the body again and repeats the load with the same content types parsed from the
     * arguments; the retry button only appears after a failed load that was not a NO_MSG result.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bodyField.setVisibility(View.VISIBLE);
            loadMessage(contentTypes);
        }
    };
    /**
     * Identifies the message to load and to mark read; it is set from the arguments in
     * initContent, so loadMessage and markMessageRead depend on initContent having run first.
     */
    private MailViewFragment.HeaderInfo<?> headerInfo;
    private View retryBlock;
    private View unableToLoadView;
    private Bundle savedState;
    private View retryView;
    /**
     * Stays empty until initContent parses the arguments.
     */
    private SelectMailContent.ContentType[] contentTypes = new SelectMailContent.ContentType[0];
    /**
     * Null until a load succeeds; isUnchanged treats null as unchanged, while the recipient,
     * subject and attachment helpers dereference it and so only work after onMessageResult
     * succeeds.
     */
    protected MailMessageContent message;
    protected String subject;
    protected String body;
    /**
     * Computed by initFieldValues and written into the address fields by fillFields; the base
     * class assigns only to and cc, leaving bccRecipients to subclasses.
     */
    protected ParsedAddress[] toRecipients;
    protected ParsedAddress[] ccRecipients;
    protected ParsedAddress[] bccRecipients;

    /**
     * Packs the parameters and content types into the fragment's arguments through
     * createArguments.
     */
    public static NewMailFragment newInstance(NewMailParameters params, SelectMailContent.ContentType... types) {
        NewMailFragment fragment = new NewMailFragment();
        fragment.setArguments(createArguments(params, types));
        return fragment;
    }

    /**
     * Content types are stored as enum names because a string array fits a Bundle;
     * parseContentTypes turns them back in initContent. For example HTML, PLAIN_TEXT are stored as
     * {"HTML", "PLAIN_TEXT"}.
     */
    protected static Bundle createArguments(NewMailParameters params, SelectMailContent.ContentType... types) {
        Bundle args = new Bundle(1);
        args.putSerializable("extra_new_mail_params", params);
        args.putStringArray("extra_content_type_params", toNames(types));
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    protected String getCurrentLogin() {
        // Prefers the account name from the header info in the arguments; falls back to the
        // superclass when the arguments, parameters or header info are missing or the name is
        // empty.
        Bundle args = getArguments();
        if (args != null) {
            NewMailParameters params = (NewMailParameters) args.getSerializable("extra_new_mail_params");
            if (params != null) {
                MailViewFragment.HeaderInfo info = params.getHeaderInfo();
                if (info != null && !TextUtils.isEmpty(info.getAccountName())) {
                    return info.getAccountName();
                }
            }
        }
        return super.getCurrentLogin();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that fillFields does not overwrite fields restored from saved state.
        savedState = savedInstanceState;
        View root = super.createContentView(inflater, container, savedInstanceState);

        retryBlock = root.findViewById(R.id.retry_block);
        unableToLoadView = root.findViewById(R.id.unable_to_load_message);
        retryView = root.findViewById(R.id.retry);

        // Loading-failure views start hidden; onMessageResult shows them only after a failed load.
        unableToLoadView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        retryView.setOnClickListener(retryClickListener);

        // Runs after the retry views are looked up, because the load result toggles their
        // visibility.
        initContent(savedInstanceState);

        return root;
    }

    @Override
    protected void configureHeader(NewMailHeaderView header) {
        super.configureHeader(header);
        // Registers for header visibility changes so onVisibilityChanged can rebuild the combined
        // cc/bcc field.
        header.setVisibilityListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current field text so onViewStateRestored can read it back into subject and
        // body.
        outState.putString("body", bodyField.getText().toString());
        outState.putString("subject", subjectField.getText().toString());
        super.onSaveInstanceState(outState);
    }

    public MailViewFragment.HeaderInfo<?> getHeaderInfo() {
        return headerInfo;
    }

    protected void initContent(Bundle savedInstanceState) {
        // Expects arguments built by createArguments; without the parameters entry,
        // params.getHeaderInfo() throws a NullPointerException.
        NewMailParameters params = (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
        contentTypes = parseContentTypes(getArguments().getStringArray("extra_content_type_params"));
        headerInfo = params.getHeaderInfo();
        loadMessage(contentTypes);
    }

    /**
     * Inverse of toNames; valueOf throws IllegalArgumentException for a name that is not a
     * ContentType constant, and an empty array gives an empty result.
     */
    private static SelectMailContent.ContentType[] parseContentTypes(String[] strings) {
        SelectMailContent.ContentType[] contentTypes = new SelectMailContent.ContentType[strings.length];
        for (int i = 0; i < contentTypes.length; i++) {
            contentTypes[i] = SelectMailContent.ContentType.valueOf(strings[i]);
        }
        return contentTypes;
    }

    private static String[] toNames(SelectMailContent.ContentType[] types) {
        String[] names = new String[types.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = types[i].name();
        }
        return names;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Each lookup falls back to the current value, so a bundle without saved text leaves
        // subject and body as they were.
        if (savedInstanceState != null) {
            subject = savedInstanceState.getString("subject", subject);
            body = savedInstanceState.getString("body", body);
        }
    }

    /**
     * Derives to, cc, subject and body from the loaded message; it runs on every fillFields call,
     * even when the views keep restored text, and subclasses override it to change the source.
     */
    protected void initFieldValues() {
        toRecipients = buildToRecipients();
        ccRecipients = buildCcRecipients();
        subject = message.getSubject();
        body = message.getBodyPlain();
        updateAccountFixed();
    }

    protected void updateAccountFixed() {
        // With attachments the account is selected, otherwise the selection is cleared; the base
        // hasAttachments returns false, so the base class always clears it.
        if (hasAttachments()) {
            selectAccount();
        } else {
            clearAccountSelection();
        }
    }

    protected boolean hasAttachments() {
        return false;
    }

    private ParsedAddress[] buildToRecipients() {
        // Reply-all to a message sent from this login, when not opened from drafts, narrows To to
        // the login's own entry as chosen by pickReplyRecipient; every other case parses
        // getToText().
        boolean replyAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
        boolean fromDrafts = ((FilledMailActivity) getActivity()).isFromDrafts();
        if (replyAll && isOwnMessage() && !fromDrafts) {
            return pickReplyRecipient(
                    AddressListParser.parseToken(message.getFromFull()),
                    AddressListParser.parseToken(message.getTo()),
                    AddressListParser.parseToken(message.getCC()),
                    getLogin());
        } else {
            return AddressListParser.parseToken(getToText());
        }
    }

    private ParsedAddress[] buildCcRecipients() {
        ParsedAddress recipients[];
        boolean replyAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
        boolean fromDrafts = ((FilledMailActivity) getActivity()).isFromDrafts();
        // In that reply-all case Cc is built from the original To and Cc, with the first entry
        // matching the login removed from each, then merged. Example: To {a, me} and Cc {b, a}
        // give {a, b}.
        if (replyAll && isOwnMessage() && !fromDrafts) {
            ParsedAddress[] to = AddressListParser.parseToken(message.getTo());
            ParsedAddress[] cc = AddressListParser.parseToken(message.getCC());
            String login = getLogin();
            cc = removeRecipient(cc, login);
            to = removeRecipient(to, login);
            recipients = mergeRecipients(to, cc);
        } else {
            recipients = AddressListParser.parseToken(getCcText());
        }
        return recipients;
    }

    private boolean isOwnMessage() {
        String login = getLogin();
        // Substring check: the login only has to occur somewhere in the sender text, not match it
        // exactly.
        return message.getFrom().contains(login);
    }

    protected void fillFields() {
        initFieldValues();
        // Views are written only when there is no saved state; after recreation they keep their
        // restored content. The combined field gets cc followed by bcc.
        if (savedState == null) {
            addRecipients(toRecipients, toField);
            addRecipients(ccRecipients, copyField);
            addRecipients(bccRecipients, blindCopyField);
            addRecipients(CommonUtils.concatArrays(ccRecipients, bccRecipients), copyBlindCopyField);
            setSubject(subject);
            setBody(body);
            setInitialFocus();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Only a collapse is handled. The combined field is cleared and refilled from the separate
        // cc and bcc fields, cc first, so it reflects edits made while expanded.
        if (!visible) {
            if (copyField == null || blindCopyField == null) {
                return;
            }

            copyBlindCopyField.clearRecipients();

            List<ParsedAddress> allRecipients = new ArrayList<>();
            allRecipients.addAll(copyField.getRecipients());
            allRecipients.addAll(blindCopyField.getRecipients());
            addRecipients(allRecipients.toArray(new ParsedAddress[allRecipients.size()]), copyBlindCopyField);
        }
    }

    private void hideLoadingDialog() {
        ProgressDialogFragment loadingDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("loading_progress_dialog");
        // Finds the dialog by the tag used in showLoadingDialog; dismissAllowingStateLoss also
        // works after the state has been saved.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    protected void replaceInitialAttachments() {
        getAttachmentsEditor().replaceInitialAttachments(getAttachments(Attach.Disposition.ATTACHMENT));
    }

    @NonNull
    protected List<MailAttacheEntry> getAttachments(Attach.Disposition disposition) {
        // Wraps each attachment of the given disposition in a virtual entry carrying its part and
        // file ids; requires message to be loaded.
        List<MailAttacheEntry> result = new ArrayList<MailAttacheEntry>();
        for (Attach attach : message.getAttachList(disposition)) {
            MailAttacheEntry entry = new MailAttacheEntryVirtual(attach);
            entry.setPartId(attach.getPartId());
            entry.setFileId(attach.getFileId());
            result.add(entry);
        }
        return result;
    }

    void showLoadingDialog() {
        ProgressDialogFragment loadingDialog = new LoadingProgressDialog();
        // The target fragment receives the dialog's cancellation as CANCEL_LOADING, which
        // onRequestResult handles; commitAllowingStateLoss avoids an exception if the state is
        // already saved.
        loadingDialog.setTargetFragment(this, RequestCode.CANCEL_LOADING.id());
        getFragmentManager().beginTransaction().add(loadingDialog, "loading_progress_dialog").commitAllowingStateLoss();
    }

    private void loadMessage(SelectMailContent.ContentType... types) {
        onAccessEvent(new LoadMessageEvent(this, headerInfo, types));
    }

    void onMessageResult(GetMailMessageCmd cmd) {
        // On success the failure views are hidden before the message is stored, marked read and
        // copied into the fields.
        if (cmd.statusOK()) {
            bodyField.setVisibility(View.VISIBLE);
            retryBlock.setVisibility(View.GONE);
            unableToLoadView.setVisibility(View.GONE);
            retryView.setVisibility(View.GONE);
            message = (MailMessageContent) ((CommandStatus.OK) cmd.getResult()).getData();
            markMessageRead();
            fillFields();
        } else {
            // The toast text depends on connectivity at that moment. The retry button is withheld
            // for a NO_MSG result, leaving only the unable-to-load text.
            boolean inet = CommonUtils.isNetworkAvailable(getActivity());
            Toast.makeText(getActivity(), inet ? R.string.operation_unsuccess : R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
            bodyField.setVisibility(View.GONE);
            retryBlock.setVisibility(View.VISIBLE);
            unableToLoadView.setVisibility(View.VISIBLE);
            if (!(cmd.getResult() instanceof MailCommandStatus.NO_MSG)) {
                retryView.setVisibility(View.VISIBLE);
            }
        }
        // Refreshes the menu so onPrepareOptionsMenu re-evaluates isSendEnabled against the new
        // state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.toolbar_action_send).setEnabled(isSendEnabled());
    }

    protected abstract boolean isSendEnabled();

    private void markMessageRead() {
        // Only a message flagged as new gets an UNREAD_UNSET mark request.
        if (headerInfo.isNew()) {
            onAccessEvent(new MailViewFragment.MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
        }
    }

    protected void setInitialFocus() {
        toField.requestFocus();
    }

    protected String getToText() {
        return message.getTo();
    }

    protected String getCcText() {
        return message.getCC();
    }

    protected void setSubject(String subject) {
        subjectField.setText(subject);
    }

    protected void setBody(String message) {
        bodyField.setText(appendSignature(message), TextView.BufferType.SPANNABLE);
    }

    /**
     * Returns the text followed by getSignature() as a plain String. isUnchanged calls the same
     * method, so an override must match what setBody displays.
     */
    protected String appendSignature(String text) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        stringBuilder.append(getSignature());
        return stringBuilder.toString();
    }

    /**
     * Identity hooks used only by isUnchanged to map the stored subject and body to what the field
     * is expected to show.
     */
    protected String normalizeSubject(String subject) {
        return subject;
    }

    protected String normalizeBody(String text) {
        return text;
    }

    @Override
    public boolean isUnchanged() {
        // With nothing loaded the screen counts as unchanged. Otherwise To and Cc are compared by
        // email against the message, subject and body against the stored values after
        // normalization and signature, and any attachment edit counts as a change.
        return message == null ||
                recipientsEqual(toField.getRecipientsText(), getToText())
                        && recipientsEqual(copyField.getRecipientsText(), getCcText()) &&
                subjectField.getText().toString().equals(normalizeSubject(subject)) &&
                bodyField.getText().toString().equals(appendSignature(normalizeBody(body))) &&
                !getAttachmentsEditor().hasChanges();
    }

    /**
     * Compares only emails, position by position. Display names are ignored but reordering counts
     * as a change, so "A <a@x>, b@x" equals "a@x, b@x".
     */
    private boolean recipientsEqual(String current, String original) {
        ParsedAddress[] origAddresses = AddressListParser.parseToken(original);
        ParsedAddress[] curAddresses = AddressListParser.parseToken(current);
        if (origAddresses.length != curAddresses.length) {
            return false;
        }
        for (int i = 0; i < origAddresses.length; i++) {
            if (!origAddresses[i].getEmail().equals(curAddresses[i].getEmail())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only the first entry whose email equals the address exactly; the break also stops
     * the loop right after the removal.
     */
    private static ParsedAddress[] removeRecipient(ParsedAddress[] addresses, String address) {
        List<ParsedAddress> list = new ArrayList<>(Arrays.asList(addresses));
        for (ParsedAddress parsedAddress : list) {
            if (parsedAddress.getEmail().equals(address)) {
                list.remove(parsedAddress);
                break;
            }
        }
        return list.toArray(new ParsedAddress[list.size()]);
    }

    /**
     * Returns the one entry matching the address, searching To, then Cc, then the sender list; if
     * none matches, the whole sender list is returned. Example: a login present only in Cc yields
     * that Cc entry.
     */
    private static ParsedAddress[] pickReplyRecipient(ParsedAddress[] fromFull,
                                                      ParsedAddress[] to,
                                                      ParsedAddress[] cc,
                                                      String address) {
        ParsedAddress foundAddress;
        if (containsRecipient(to, address)) {
            foundAddress = to[indexOfRecipient(to, address)];
        } else if (containsRecipient(cc, address)) {
            foundAddress = cc[indexOfRecipient(cc, address)];
        } else if (containsRecipient(fromFull, address)) {
            foundAddress = fromFull[indexOfRecipient(fromFull, address)];
        } else {
            return fromFull;
        }

        return new ParsedAddress[]{foundAddress};
    }

    /**
     * Returns -1 when absent; matching is exact, case-sensitive equality on the email.
     */
    private static int indexOfRecipient(ParsedAddress[] recipients, String address) {
        for (int i = 0; i < recipients.length; i++) {
            ParsedAddress recipient = recipients[i];
            if (recipient.getEmail().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps To in order and appends each Cc entry whose email is not in To. Cc entries are checked
     * only against To, so repeats within Cc stay.
     */
    private static ParsedAddress[] mergeRecipients(ParsedAddress[] to, ParsedAddress[] cc) {
        List<ParsedAddress> list = new ArrayList<>(Arrays.asList(to));
        for (ParsedAddress recipient : cc) {
            if (!containsRecipient(to, recipient.getEmail())) {
                list.add(recipient);
            }
        }
        return list.toArray(new ParsedAddress[list.size()]);
    }

    private static boolean containsRecipient(ParsedAddress[] recipients, String address) {
        return indexOfRecipient(recipients, address) != -1;
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the cancelled loading dialog closes the activity; the result is still
        // passed on to super.
        if (requestCode == RequestCode.CANCEL_LOADING && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    /**
     * Carries the load request to the data manager. access shows the progress dialog after
     * starting the fetch, and onComplete hides it before handing over the result.
     */
    static class LoadMessageEvent extends FragmentAccessEvent<BaseMailFragment> {

        private static final long serialVersionUID = 1090290304854364475L;

        private final MailViewFragment.HeaderInfo mHeaderInfo;
        private final SelectMailContent.ContentType[] mTypes;

        protected LoadMessageEvent(BaseMailFragment fragment, MailViewFragment.HeaderInfo headerInfo, SelectMailContent.ContentType... types) {
            super(fragment);
            mHeaderInfo = headerInfo;
            mTypes = types;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getMailMessage(holder, mHeaderInfo, this,
                    RequestInitiator.MANUAL, mTypes);
            getFragmentOrThrow().showLoadingDialog();
        }

        @Override
        public void onComplete(BaseMailFragment fragment, CommandResult cmd) {
            fragment.hideLoadingDialog();
            // The cast relies on the completed command being the mail fetch started in access.
            fragment.onMessageResult((GetMailMessageCmd) cmd);
        }

    }


}
