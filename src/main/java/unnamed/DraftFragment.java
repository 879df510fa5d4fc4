/*
 * Restores a message whose sending was interrupted, using its saved send parameters, and shows it
 * for editing. The arguments supply the account and optionally a parameter id; initContent
 * requests those parameters. onPersistParamsLoaded either fills the fields from them and deletes
 * the saved copy, or, when none remain, reports the message as sent and opens the Sent folder.
 * state moves from EMPTY to FILLED in fillFields, survives recreation through the saved bundle,
 * and gates both reloading and the send action.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import tormail.mail.ru.R;

/**
 * @noinspection deprecation
 */
public class DraftFragment extends BaseMailFragment {

    /**
     * Null until loaded; while null, the send type and message id come from the superclass.
     */
    private SendMessagePersistParamsImpl persistParams;
    /**
     * EMPTY until fillFields runs; it prevents repeat loads and keeps sending disabled.
     */
    private State state = State.EMPTY;


    public static DraftFragment newInstance(Bundle extras) {
        DraftFragment fragment = new DraftFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here so that initContent skips reloading the saved parameters after
            // recreation.
            state = (State) savedInstanceState.getSerializable("current_state");
        }
    }

    @Nullable
    @Override
    protected String getCurrentLogin() {
        // Takes the account directly from the arguments, with no fallback to the superclass.
        return getArguments().getString("account");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("current_state", state);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Loads only before the first fill and only when an id was passed; with no id the fields
        // stay empty.
        if (state == State.EMPTY && getArguments().containsKey("send_mail_persist_params_id")) {
            long id = getArguments().getLong("send_mail_persist_params_id");
            onAccessEvent(new LoadPersistParamsEvent(this, id));
        }
    }

    @Override
    protected boolean isSendEnabled() {
        return state == State.FILLED;
    }

    @Override
    protected void initFieldValues() {
        // Does not call super, so the loaded message is never read. Fields and the attachments
        // editor come from the saved parameters, and only before the first fill.
        if (state == State.EMPTY && persistParams != null) {
            toRecipients = AddressListParser.parseToken(persistParams.getTo());
            ccRecipients = AddressListParser.parseToken(persistParams.getCc());
            bccRecipients = AddressListParser.parseToken(persistParams.getBcc());
            body = persistParams.getMessageBodyPlain();
            subject = persistParams.getSubject();
            setAttachmentsEditor(persistParams.createAttachmentsEditor());
        }
    }

    @Override
    public boolean isUnchanged() {

        // Unchanged means a blank compose screen: no attachment edits, all three address fields
        // empty, subject empty and a body exactly equal to the signature.
        return !getAttachmentsEditor().hasChanges() &&
                TextUtils.isEmpty(toField.getRecipientsText()) &&
                TextUtils.isEmpty(copyField.getRecipientsText()) &&
                TextUtils.isEmpty(blindCopyField.getRecipientsText()) &&
                bodyField.getText().toString().equals(getSignature()) &&
                subjectField.getText().length() == 0;
    }

    @Override
    protected void fillFields() {
        super.fillFields();
        // Marks the screen filled and refreshes the menu so isSendEnabled now returns true.
        state = State.FILLED;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    protected void setBody(String message) {
        // Shows the saved body as stored, without appending a signature.
        bodyField.setText(message);
    }

    private void onPersistParamsLoaded(SelectSendMessagePersistParamsById cmd) {
        persistParams = (SendMessagePersistParamsImpl) cmd.getResult().getObj();
        // Found parameters mean the send was cancelled, so the saved copy is deleted and its
        // content is shown. Absent parameters mean the message went out; with an account set, that
        // account's Sent folder opens and this activity finishes, otherwise nothing happens.
        if (persistParams != null) {
            Toast.makeText(getContext(), R.string.send_message_was_cancelled, Toast.LENGTH_SHORT).show();
            onAccessEvent(new DeletePersistParamsEvent(this, persistParams.getId()));
            fillFields();
        } else {
            String account = getArguments().getString("account");
            if (!TextUtils.isEmpty(account)) {
                Toast.makeText(getContext(), R.string.message_sent, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction(getString(R.string.action_open_messages_folder));
                intent.putExtra("account", account);
                intent.putExtra("folder_id", MailBoxFolder.FOLDER_ID_SENT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    @Override
    protected SendMessageType getSendMessageType() {
        // Once parameters are loaded, the send type and message id are taken from the interrupted
        // send.
        return persistParams != null ? persistParams.getSendMessageType() : super.getSendMessageType();
    }

    @Override
    protected String getSendingModeMessageId() {
        return persistParams != null ? persistParams.getSendingModeMessageId() : super.getSendingModeMessageId();
    }

    enum State {
        FILLED, EMPTY
    }

    /**
     * Loads the saved parameters by id; onComplete ignores results of any other command type.
     */
    static class LoadPersistParamsEvent extends FragmentAccessEvent<DraftFragment> {

        private long mPersistParamsId;

        LoadPersistParamsEvent(DraftFragment fragment, long persistParamsId) {
            super(fragment);
            mPersistParamsId = persistParamsId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getSendMessagePersistParams(mPersistParamsId, this);
        }

        @Override
        public void onComplete(DraftFragment fragment, CommandResult result) {
            if (result instanceof SelectSendMessagePersistParamsById) {
                fragment.onPersistParamsLoaded((SelectSendMessagePersistParamsById) result);
            }
        }
    }

    static class DeletePersistParamsEvent extends FragmentAccessEvent<DraftFragment> {

        private long mPersistParamsId;

        protected DeletePersistParamsEvent(DraftFragment fragment, long persistParamsId) {
            super(fragment);
            mPersistParamsId = persistParamsId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().deleteSendMessagePersistParams(mPersistParamsId);
            // Completes the event right away, without waiting for the deletion's result.
            onEventComplete();
        }
    }

}
