/*
 * Builds, checks and queues an outgoing message. onCreate restores the attachments editor and the
 * pending photo path, and createContentView binds the fields, the header, the attachment list and
 * the emoji popup. It also fills an untouched body with the account signature. Attachments come in
 * through AttachPresenter by way of route(), the photo callbacks and onRequestResult, and all land
 * in one AttachmentsEditor whose change listener redraws the horizontal list. Sending and saving a
 * draft both go through queue(), which fills SendMessagePersistParamsImpl and posts a
 * QueueMessageEvent. Its completion reaches onMessageQueued, which starts SendMailService and
 * closes the screen.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import github.ankushsachdeva.emojicon.EmojiconPopupDelegate;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.settings.AccountSubscriptPreference;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AttachItemsAdapter;
import unnamed.AttachPresenter;
import unnamed.AttachmentDeleteAdapter;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;
import unnamed.ConditionItem;
import unnamed.NetworkUtils;
import unnamed.ParsedAddress;
import unnamed.PhotoCallback;
import unnamed.Recipients;
import unnamed.Router;
import unnamed.ShareHandlerFactory;

/**
 * The compose screen: To, Cc and Bcc fields with bubbles and address suggestions, subject, body,
 * attachments. Sending validates the fields, stores the message in the outbox queue and starts
 * SendMailService, which sends it through the account's transport.
 */
@LogConfig(logLevel = Level.D, logTag = "NewMailFragment")
public class NewMailFragment extends AbstractWebViewHandlerFragment implements Router, PhotoCallback,
        AttachmentDeleteAdapter.OnDeleteListener {

    /**
     * Saved state keys: the serialized editor state and the camera's target path. The dialog tag
     * lets the fragment manager find the dialog.
     */
    private static final String STATE_ATTACHMENTS = "attachments_editor_state";
    private static final String SAVE_DRAFT_DIALOG = "save_draft_dialog";
    private static final String STATE_PHOTO_PATH = "photo_path_state";

    /**
     * Set in onCreate, and used for the current profile, which supplies the login and signature.
     */
    protected CommonDataManager dataManager;

    /**
     * The separate To, Cc and Bcc fields; only these three make up the recipients that are
     * validated and sent.
     */
    protected CompoundLetterView toField;
    protected CompoundLetterView copyField;
    protected CompoundLetterView blindCopyField;
    /**
     * Cc and Bcc together, shown while the header with the separate fields is collapsed.
     */
    protected CompoundLetterView copyBlindCopyField;
    /**
     * The text input inside toField, taken after the fields are bound.
     */
    protected EditText toEdit;
    protected EditText subjectField;
    /**
     * subjectEdit and bodyEdit refer to the same EditText objects as subjectField and bodyField.
     */
    protected EditText subjectEdit;
    protected EditText bodyField;
    protected EditText bodyEdit;

    private NewMailHeaderView mHeaderView;
    private RecyclerView mAttachmentsList;
    /**
     * Null until createContentView runs; AttachmentsChangeListener checks it before redrawing.
     */
    private AttachItemsAdapter<MailAttacheEntry, ?> mAttachmentsAdapter;
    /**
     * Owns the attachment list. It is created in onCreate, saved in onSaveInstanceState and may be
     * replaced through setAttachmentsEditor.
     */
    private AttachmentsEditor mAttachmentsEditor;
    private AttachPresenter mAttachPresenter;
    private EmojiconPopupDelegate mEmojiDelegate;
    /**
     * The file the camera writes the photo to; its TAKE_PHOTO result attaches it.
     */
    private String mPhotoPath;
    /**
     * Set while the message must go from the account it was opened with.
     */
    private boolean mAccountFixed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The editor must exist before createContentView, because the attachments adapter is built
        // from its current list.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dataManager = CommonDataManager.from(getActivity());
        mAttachPresenter = new AttachPresenter(this, this);
        if (savedInstanceState != null) {
            // Read back first, so a TAKE_PHOTO result that arrives after recreation still finds
            // the file.
            mPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
        }
        // the launcher's "photo and send" opens the camera at once
        if (savedInstanceState == null && getString(R.string.action_new_mail_photo).equals(getActivity().getIntent().getAction())) {
            mAttachPresenter.openCamera();
        }
        // A saved editor state restores the attachments. Otherwise a new, empty editor starts.
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_ATTACHMENTS) != null) {
            mAttachmentsEditor = new AttachmentsEditor((AttachmentsEditor.State) savedInstanceState.getSerializable(STATE_ATTACHMENTS));
        } else {
            mAttachmentsEditor = new AttachmentsEditor();
        }
    }

    /**
     * Subclasses may supply another layout; it must contain every id looked up in
     * createContentView.
     */
    protected int getLayoutId() {
        return R.layout.new_mail_fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        toField = (CompoundLetterView) root.findViewById(R.id.to);
        copyField = (CompoundLetterView) root.findViewById(R.id.copy);
        blindCopyField = (CompoundLetterView) root.findViewById(R.id.blind_copy);
        copyBlindCopyField = (CompoundLetterView) root.findViewById(R.id.copy_blind_copy);
        subjectField = (EditText) root.findViewById(R.id.subject);
        // Aliases, not copies.
        subjectEdit = subjectField;
        bodyField = (EditText) root.findViewById(R.id.mailbox_create_new_body);
        bodyEdit = bodyField;

        // Each of the four fields, including the combined Cc/Bcc one, gets its own address book
        // suggestion adapter.
        for (CompoundLetterView field : getRecipientFields()) {
            field.setAutoCompleteAdapter(new AddressbookAutoCompleteAdapter(getActivity()));
        }
        toEdit = toField.getAutoCompleteInput();

        mHeaderView = (NewMailHeaderView) root.findViewById(R.id.new_mail_header);
        // Must follow the field lookups, because the header binds views by the ids set in
        // configureHeader.
        configureHeader(mHeaderView);

        View addAttachButton = root.findViewById(R.id.add_attach_btn);
        addAttachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachActions();
            }
        });
        mAttachmentsList = (RecyclerView) root.findViewById(R.id.attachments_list);
        // Attachments scroll sideways in one row.
        mAttachmentsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mAttachmentsAdapter = createAttachmentsAdapter();
        mAttachmentsList.setAdapter(mAttachmentsAdapter);
        // The listener is attached only now, because updateAttachmentsUi needs the adapter and the
        // list built just above.
        mAttachmentsEditor.setChangeListener(new AttachmentsChangeListener());

        mEmojiDelegate = new EmojiconPopupDelegate();
        // Emoji go into the body field only.
        mEmojiDelegate.setEditText(bodyField);
        mEmojiDelegate.attachTo(root);
        root.findViewById(R.id.emoji_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmojiDelegate.toggle();
            }
        });

        // Only on a first start with an empty body; after recreation the EditText keeps its own
        // text. isUnchanged compares the body with this same signature, so an untouched prefill
        // still counts as unchanged.
        if (savedInstanceState == null && TextUtils.isEmpty(bodyField.getText())) {
            bodyField.setText(getSignature());
        }
        return root;
    }

    /**
     * The collapsed header shows Cc and Bcc in one field; focusing it opens the separate fields.
     */
    protected void configureHeader(NewMailHeaderView header) {
        // The two separate fields are Cc and Bcc, the combined field stands for both, and the
        // divider goes with them. Focus moving on from the To field is the trigger.
        header.setFirstViewId(R.id.copy);
        header.setSecondViewId(R.id.blind_copy);
        header.setBodyViewId(R.id.copy_blind_copy);
        header.setExtraViewId(R.id.gray_line_divider_4);
        header.setFocusSourceViewId(R.id.to);
        header.bindViews();
    }

    private CompoundLetterView[] getRecipientFields() {
        // The order is To, Cc, Bcc, then the combined field.
        return new CompoundLetterView[]{toField, copyField, blindCopyField, copyBlindCopyField};
    }

    @SuppressWarnings("unchecked")
    protected AttachItemsAdapter<MailAttacheEntry, ?> createAttachmentsAdapter() {
        // Rows delete through this fragment's onDelete, which updates the editor. The editor's
        // listener then redraws the list.
        return new AttachmentDeleteAdapter(getActivity(), mAttachmentsEditor.getCurrentAttachments(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The editor state and photo path are written on every save, even when null, and read back
        // in onCreate.
        outState.putSerializable(STATE_ATTACHMENTS, getAttachmentsEditor().saveState());
        outState.putString(STATE_PHOTO_PATH, mPhotoPath);
        // The delegate exists only between createContentView and onDestroyView.
        if (mEmojiDelegate != null) {
            mEmojiDelegate.saveState(outState);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && mEmojiDelegate != null) {
            // Restored here rather than in onCreate, because the delegate is only made with the
            // view.
            mEmojiDelegate.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mEmojiDelegate != null) {
            // Released and cleared so that a later save or restore skips it.
            mEmojiDelegate.release();
            mEmojiDelegate = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The send item is added in code and always shown in the toolbar.
        MenuItem send = menu.add(Menu.NONE, R.id.toolbar_action_send, Menu.NONE, R.string.sending);
        send.setIcon(R.drawable.ic_status_bar_send);
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.toolbar_action_send) {
            // Runs validation first; nothing is sent if any check fails.
            sendOrScale(true);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The home arrow is handled exactly like the back key.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True while nothing was changed, so leaving needs no question.
     */
    public boolean isUnchanged() {
        // True only if the editor reports no changes, To, Cc and Bcc have no text, the subject is
        // empty and the body equals getSignature() exactly. With signature "Bob", the body must be
        // "\n\n--\nBob"; one extra space counts as a change.
        return !getAttachmentsEditor().hasChanges()
                && TextUtils.isEmpty(toField.getRecipientsText())
                && TextUtils.isEmpty(copyField.getRecipientsText())
                && TextUtils.isEmpty(blindCopyField.getRecipientsText())
                && subjectField.getText().length() == 0
                && bodyField.getText().toString().equals(getSignature());
    }

    /**
     * "Discard this message?": yes closes the screen, no keeps the message as a draft.
     */
    public void showSaveDraftDialog() {
        SaveDraftDialog dialog = new SaveDraftDialog();
        // Setting the target lets the dialog reach this fragment's saveDraft after both are
        // recreated.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), SAVE_DRAFT_DIALOG);
    }

    // ---- accounts and signature

    @Nullable
    protected String getCurrentLogin() {
        // Null when there is no profile; getSignature then gives "".
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        return profile == null ? null : profile.getLogin();
    }

    public String getLogin() {
        return getCurrentLogin();
    }

    /**
     * Locks the sending account to the one the screen was opened with.
     */
    protected void selectAccount() {
        // Only sets the flag that isAccountFixed reports.
        mAccountFixed = true;
    }

    protected void clearAccountSelection() {
        mAccountFixed = false;
    }

    protected boolean isAccountFixed() {
        return mAccountFixed;
    }

    /**
     * The signature as it stands under the body: a "--" line and the account's signature text, or
     * nothing when the account has none.
     */
    public static String buildSignature(Context context, String signature) {
        // For example, "Ann" gives "\n\n--\nAnn", and null or "" gives "". The context is not
        // read.
        return TextUtils.isEmpty(signature) ? "" : "\n\n--\n" + signature;
    }

    protected String getSignature() {
        String login = getLogin();
        // Without a login there is no per-account key, and without an activity no preferences can
        // be read.
        if (login == null || getActivity() == null) {
            return "";
        }
        // The value stored under the login's key wins. If the key is absent, the default from
        // AccountSubscriptPreference is used.
        String signature = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(AccountSubscriptPreference.getSubscriptKey(login),
                        AccountSubscriptPreference.getSubscript(getActivity(), login));
        return buildSignature(getActivity(), signature);
    }

    // ---- recipients, subject and body

    protected void addRecipients(ParsedAddress[] addresses, CompoundLetterView field) {
        // Null input does nothing. Addresses with an empty email are skipped, and each of the
        // others becomes a bubble with its email and name.
        if (addresses == null || field == null) {
            return;
        }
        for (ParsedAddress address : addresses) {
            if (!TextUtils.isEmpty(address.getEmail())) {
                field.addRecipient(new ConditionItem(address.getEmail(), address.getName()));
            }
        }
    }

    protected Recipients getRecipients() {
        // Built fresh from the three separate fields on every call, so validation and persisting
        // see the current bubbles.
        return new Recipients(toField.getRecipients(), copyField.getRecipients(), blindCopyField.getRecipients());
    }

    public String getBodyText() {
        return bodyField.getText().toString();
    }

    protected String getBodyHtml() {
        // Escapes HTML first and only then turns line breaks into tags. For example, "a<b\nc"
        // becomes "a&lt;b<br>c".
        return TextUtils.htmlEncode(getBodyText()).replace("\n", "<br>");
    }

    protected SendMessageType getSendMessageType() {
        // fillPersistParams stores this type; overriding it changes the type recorded on the
        // queued message.
        return SendMessageType.NEW_MAIL;
    }

    @Nullable
    protected String getSendingModeMessageId() {
        // Null for a new message; this value is stored with the params as is.
        return null;
    }

    // ---- attachments

    protected AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    protected AttachmentsEditor getAttachController() {
        // Both getters return the same editor.
        return mAttachmentsEditor;
    }

    /**
     * Takes over the attachments of a message restored from the outbox.
     */
    protected void setAttachmentsEditor(AttachmentsEditor editor) {
        mAttachmentsEditor = editor;
        // The new editor needs its own listener, or attachment changes would no longer redraw the
        // list.
        mAttachmentsEditor.setChangeListener(new AttachmentsChangeListener());
    }

    protected void updateAttachmentsUi() {
        List<MailAttacheEntry> attachments = getAttachmentsEditor().getCurrentAttachments();
        mAttachmentsAdapter.setItems(attachments);
        // The list is hidden while there are no attachments.
        mAttachmentsList.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDelete(MailAttacheEntry info) {
        // The redraw follows through the editor's change listener.
        getAttachmentsEditor().removeAttachment(info);
    }

    protected void pickAttachmentsFromGallery() {
        mAttachPresenter.openGallery(null);
    }

    private void showAttachActions() {
        // The label order must match the switch cases: 0 gallery, 1 files, 2 camera and 3 another
        // app; any other index, in practice 4, opens the cloud picker.
        final String[] labels = {
                getString(R.string.mapp_attach_select_image),
                getString(R.string.mapp_attach_select_file),
                getString(R.string.take_photo),
                getString(R.string.mapp_attach_select_from_another_app),
                getString(R.string.get_file_from_cloud)};
        new AlertDialog.Builder(getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mAttachPresenter.openGallery(null);
                                break;
                            case 1:
                                mAttachPresenter.openFileBrowser();
                                break;
                            case 2:
                                mAttachPresenter.openCamera();
                                break;
                            case 3:
                                mAttachPresenter.openExternalApp();
                                break;
                            default:
                                mAttachPresenter.openCloud();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * The attach presenter's routes: a callback runs at once, a result intent is read for the
     * files it carries.
     */
    @Override
    public void route(@Nullable Intent data, @Nullable Callback callback) {
        // The callback runs before the intent is read, and a call may carry either one, both or
        // neither.
        if (callback != null) {
            callback.run();
        }
        if (data != null) {
            // The share handlers turn the intent into parameters, and only their attachments are
            // used here. A null or empty attachment list is ignored.
            NewMailParameters parsed = ShareHandlerFactory.createChainDispatcher(getActivity()).process(data);
            if (parsed.getAttachments() != null && !parsed.getAttachments().isEmpty()) {
                getAttachmentsEditor().addAttachments(parsed.getAttachments());
            }
        }
    }

    @Override
    public void onPhotoSelected(String result) {
        // Goes through the same existence check and entry building as picked files.
        addFiles(Collections.singletonList(result));
    }

    @Override
    public void onPhotoSelectedWithSize(String result, long fileSize) {
        // The size is ignored, because addFiles reads the length from the file itself.
        onPhotoSelected(result);
    }

    /**
     * The camera picker gives the path of the photo's file here before the camera starts.
     */
    @Override
    public void onPhotoError(String result) {
        mPhotoPath = result;
    }

    /**
     * Paths whose file does not exist are dropped without notice. Each remaining file becomes an
     * entry with its length, name, absolute path and file URI.
     */
    private void addFiles(Collection<String> paths) {
        List<MailAttacheEntry> entries = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                entries.add(new MailAttacheEntryLocalFile(file.length(), file.getName(),
                        file.getAbsolutePath(), Uri.fromFile(file).toString(), null));
            }
        }
        // The editor is called only if at least one file was found.
        if (!entries.isEmpty()) {
            getAttachmentsEditor().addAttachments(entries);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // The base class handles the result first.
        super.onRequestResult(requestCode, resultCode, data);
        // the camera writes to the file chosen up front and may give no data
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.TAKE_PHOTO) {
            onPhotoSelected(mPhotoPath);
        }
        // Cancelled results and results without data stop here. TAKE_PHOTO reaches the switch only
        // with data, and then falls to the default case.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case GET_ATTACH_FROM_GALLERY_BROWSER:
            case GET_ATTACH_FROM_FILE_BROWSER:
                // The browsers return their chosen paths under this key. A missing value or one
                // that is not a Collection adds nothing.
                Serializable files = data.getSerializableExtra("EXT_FILE_SET");
                if (files instanceof Collection) {
                    addFiles((Collection<String>) files);
                }
                break;
            case GET_ATTACH_FROM_ANOTHER_APP:
            case GET_ATTACH_FROM_CLOUD:
                // Results from another app or the cloud are left to AttachPresenter to turn into
                // attachments.
                mAttachPresenter.attachFromIntent(data);
                break;
            default:
                break;
        }
    }

    // ---- sending

    /**
     * Checks the fields and sends. Validation errors are shown and stop the send.
     */
    protected void sendOrScale(boolean showErrors) {
        // Results are checked in the order collectSendValidationResults builds them, and the first
        // error stops the send. The showErrors argument is not read here.
        for (UserDataValidator.Result result : collectSendValidationResults()) {
            if (result.isError()) {
                if (result instanceof UserDataValidator.ResStrResult
                        && ((UserDataValidator.ResStrResult) result).getStringResId() == R.string.attachments_too_big) {
                    showTooManyAttachmentsDialog();
                } else {
                    showValidationError(result);
                }
                return;
            }
        }
        sendMessage();
    }

    protected List<UserDataValidator.Result> collectSendValidationResults() {
        // The order sets which error is shown first: missing recipients, then bad addresses, then
        // total attachment size.
        List<UserDataValidator.Result> results = new ArrayList<>();
        Recipients recipients = getRecipients();
        results.add(new RecipientsValidator().getValidationResult(recipients));
        results.add(new EmailAddressesValidator().getValidationResult(recipients));
        AttachmentsEditor editor = getAttachmentsEditor();
        // The size check sees one number, the sum over the current attachments.
        results.add(new AttachmentsSizeValidator().getValidationResult(editor.sumFileSizes(editor.getCurrentAttachments())));
        return results;
    }

    protected void showValidationError(UserDataValidator.Result result) {
        Toast.makeText(getActivity(), result.getErrorMessage(getActivity()), Toast.LENGTH_LONG).show();
    }

    protected void showTooManyAttachmentsDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.attachments_too_big)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    protected void onSendFailedNoInternet(CommandResult commandResult) {
        // If a network is available, a generic failure message is shown; otherwise the user is
        // asked to restore the connection.
        Toast.makeText(getActivity(), NetworkUtils.isNetworkAvailable(getActivity())
                ? R.string.operation_unsuccess : R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
    }

    protected void fillPersistParams(SendMessagePersistParamsImpl params) {
        Recipients recipients = getRecipients();
        // Each recipient list is joined into one comma-separated string.
        params.setTo(TextUtils.join(", ", recipients.getTo()));
        params.setCc(TextUtils.join(", ", recipients.getCc()));
        params.setBcc(TextUtils.join(", ", recipients.getBcc()));
        params.setSubject(subjectField.getText().toString());
        params.setMessageBodyPlain(getBodyText());
        params.setMessageBodyHtml(getBodyHtml());
        // The login is stored both as the sending account and as the From value.
        params.setLogin(getLogin());
        params.setFrom(getLogin());
        // The attachments are stored as the editor's serialized state, not as files.
        params.saveAttachmentsEditorState(getAttachmentsEditor().saveState());
        params.setSendMessageType(getSendMessageType());
        params.setSendingModeMessageId(getSendingModeMessageId());
    }

    protected void sendMessage() {
        queue(SendMessageReason.NEW_MAIL);
    }

    protected void saveDraft() {
        queue(SendMessageReason.DRAFT);
    }

    private void queue(SendMessageReason reason) {
        // Fresh params on every call, marked PENDING with the given reason. The result comes back
        // through QueueMessageEvent.onComplete.
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        fillPersistParams(params);
        params.setSendMessageReason(reason);
        params.setState(SendMessageState.PENDING);
        // Runs through the access event mechanism, which calls access and later onComplete with
        // this fragment.
        onAccessEvent(new QueueMessageEvent(this, params));
    }

    void onMessageQueued(CommandResult result) {
        // Drafts also arrive here, so a queued draft is also passed to SendMailService, with its
        // DRAFT reason in the params.
        if (CommandStatusUtils.statusOK(result.getResult())) {
            // The response item is the params that were stored, which the service is started with.
            SendMessagePersistParamsImpl queued = (SendMessagePersistParamsImpl)
                    ((AsyncDbHandler.CommonResponse<?, ?>) result.getResult()).getItem();
            SendMailService.startSend(getActivity(), queued);
            // The screen closes only after a successful queue; on failure it stays open with the
            // message intact.
            close();
        } else {
            onSendFailedNoInternet(result);
        }
    }

    private void close() {
        // A host that implements CloseCallback decides how to close. Any other host is finished,
        // and with no activity nothing happens.
        if (getActivity() instanceof CloseCallback) {
            ((CloseCallback) getActivity()).close();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public interface CloseCallback {
        void close();
    }

    /**
     * Carries the params to the data manager and hands the queue result back to the fragment.
     */
    static class QueueMessageEvent extends FragmentAccessEvent<NewMailFragment> {

        private static final long serialVersionUID = 1L;

        private final SendMessagePersistParamsImpl mParams;

        QueueMessageEvent(NewMailFragment fragment, SendMessagePersistParamsImpl params) {
            super(fragment);
            mParams = params;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The event itself is passed as the callback that later gets onComplete.
            getDataManagerOrThrow().addMessageToQueueForSending(mParams, this);
        }

        @Override
        public void onComplete(NewMailFragment fragment, CommandResult result) {
            // The fragment passed in is the one the event holds, and onMessageQueued handles the
            // result.
            fragment.onMessageQueued(result);
        }
    }

    private class AttachmentsChangeListener implements AttachmentsEditor.ChangeListener {
        @Override
        public void onChanged() {
            // The editor can report changes before createContentView has built the adapter; then
            // there is nothing to redraw yet.
            if (mAttachmentsAdapter != null) {
                updateAttachmentsUi();
            }
        }
    }

    public static class SaveDraftDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.mailbox_create_new_cancel_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding finishes the activity without saving anything.
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no target fragment, for example after it was removed, choosing
                            // no saves nothing.
                            NewMailFragment fragment = (NewMailFragment) getTargetFragment();
                            if (fragment != null) {
                                fragment.saveDraft();
                            }
                        }
                    })
                    .create();
        }
    }
}
