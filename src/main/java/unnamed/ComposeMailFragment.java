/*
 * Fills a new-mail form from the NewMailParameters stored in the fragment arguments. Recipients
 * are parsed into address arrays, subject and body are copied, and the attachments go to the
 * attach controller each time the fields are filled. Focus goes to the subject when To recipients
 * exist and to the To field otherwise.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;

public class ComposeMailFragment extends BaseMailFragment {

    private ArrayList<MailAttacheEntry> attachments;

    public static ComposeMailFragment newInstance(NewMailParameters parameters)
    {
        ComposeMailFragment fragment = new ComposeMailFragment();
        fragment.setArguments(
                createArguments(
                        parameters,
                        SelectMailContent.ContentType.HTML,
                        SelectMailContent.ContentType.PLAIN_TEXT));
        return fragment;
    }

    @Override
    protected void initContent(Bundle savedInstanceState)
    {
        fillFields();
    }

    public static ParsedAddress[] parseAddresses(String[] addresses) {
        ParsedAddress[] result = null;
        // Null or empty input yields null rather than an empty array, and getToText and getCcText
        // turn that null into an empty string.
        if(addresses != null && addresses.length > 0) {
            StringBuilder builder = new StringBuilder();
            for(String address : addresses) {
                // Each address gets a trailing comma, so {"a", "b"} becomes "a,b," and the whole
                // list is parsed in one call.
                builder.append(address).append(",");
            }
            result = AddressListParser.parse(builder);
        }
        return result;
    }

    @Override
    protected boolean isSendEnabled() {
        return true;
    }

    @Override
    protected void initFieldValues() {
        // The arguments must hold the parameters under this key. If they are absent, the calls
        // below throw NullPointerException.
        NewMailParameters parameters = (NewMailParameters)getArguments().getSerializable("extra_new_mail_params");
        toRecipients = parseAddresses(parameters.getTo());
        ccRecipients = parseAddresses(parameters.getCc());
        bccRecipients = parseAddresses(parameters.getBcc());
        // The list is kept as given, possibly null, and is only applied later by applyAttachments.
        attachments = parameters.getAttachments();

        body = parameters.getBody();
        subject = parameters.getSubject();
    }

    /**
     * Attachments are applied right after every fillFields call, including the one started when state
     * is restored.
     */
    @Override
    protected void fillFields()
    {
        super.fillFields();
        applyAttachments();
    }

    protected void applyAttachments()
    {
        getAttachController().addAttachments(attachments);
    }

    @Override
    protected void setInitialFocus() {
        if(toRecipients != null && toRecipients.length > 0) {
            subjectEdit.requestFocus();
        } else {
            toEdit.requestFocus();
        }
    }

    @Override
    protected String getToText() {
        String text;
        if (toRecipients == null) {
            text = "";
        } else {
            // Joins the parsed addresses, each through its toString, with ", ".
            text = TextUtils.join(", ", toRecipients);
        }
        return text;
    }

    @Override
    protected String getCcText() {
        String text;
        if (ccRecipients == null) {
            text = "";
        } else {
            text = TextUtils.join(", ", ccRecipients);
        }
        return text;
    }
}
