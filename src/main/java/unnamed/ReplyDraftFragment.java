/*
 * Reopens a loaded message in the compose screen, requesting both HTML and plain text. It adds Bcc
 * and attachments from the message to what BaseMailFragment fills in, shows the body without a
 * signature, and sends with the DRAFT type and the message's own id. Whenever the attachments view
 * updates, the account selection is recomputed.
 */
package unnamed;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.share.NewMailParameters;

/**
 * @noinspection deprecation
 */
public class ReplyDraftFragment extends BaseMailFragment {

    public static ReplyDraftFragment newInstance(NewMailParameters params) {
        ReplyDraftFragment fragment = new ReplyDraftFragment();
        fragment.setArguments(createArguments(params, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT));
        return fragment;
    }

    @Override
    public boolean isUnchanged() {
        // Without network or a loaded message the screen counts as unchanged.
        if (!NetworkUtils.isNetworkAvailable(getActivity()) || message == null) {
            return true;
        }
        return super.isUnchanged();
    }

    @Override
    protected boolean isSendEnabled() {
        return message != null;
    }

    @Override
    protected void setBody(String message) {
        // Keep a leading signature delimiter off the first line of the body
        if(body != null && body.startsWith("--\n")){
            // Example: a body of "--\nsig" is shown as "\n\n--\nsig".
            body = "\n\n" + body;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(body);
        bodyField.setText(text, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void initFieldValues() {
        super.initFieldValues();
        // Bcc comes from the message here because the base class leaves it unset; the message's
        // attachments replace the initial ones.
        bccRecipients = AddressListParser.parseToken(message.getBcc());
        replaceInitialAttachments();
    }

    @Override
    protected boolean hasAttachments() {
        // True while the editor holds any attachment, which makes updateAccountFixed select the
        // account.
        return getAttachmentsEditor().getCurrentAttachments().size() != 0;
    }

    @Override
    protected SendMessageType getSendMessageType() {
        return SendMessageType.DRAFT;
    }

    @Override
    protected String getSendingModeMessageId() {
        return message.getId();
    }

    /**
     * Returns the text unchanged, so the body check in isUnchanged does not expect a signature.
     */
    @Override
    protected String appendSignature(String text) {
        return text;
    }

    @Override
    protected void updateAttachmentsUi() {
        super.updateAttachmentsUi();
        updateAccountFixed();
    }


}
