/*
 * Prepares a reply to the loaded message. The subject is normalized through TextCounter, the plain
 * body is rebuilt as signature, sender line and quoted text, and the HTML body gets the signature
 * wrapper and a blockquote of the original. To and Cc come from the message according to the
 * "reply_all" intent extra, and sending uses the REPLY type with the original message id. Focus
 * starts at the top of the body.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.share.NewMailParameters;

import tormail.mail.ru.R;

public class ReplyMailFragment extends ReplyWebViewFragment
{

    public static ReplyMailFragment newInstance(NewMailParameters parameters)
    {
        ReplyMailFragment fragment = new ReplyMailFragment();
        fragment.setArguments(
                createArguments(parameters,
                        SelectMailContent.ContentType.HTML,
                        SelectMailContent.ContentType.PLAIN_TEXT));
        return fragment;
    }

    @Override
    protected void setInitialFocus() {
        bodyEdit.requestFocus();
        bodyEdit.setSelection(0);
    }

    @Override
    protected void setSubject(String subject)
    {
        super.setSubject(normalizeSubject(subject));
    }

    @Override
    protected String normalizeSubject(String subject)
    {
        // An empty subject is first replaced by the empty-subject string resource and then passed
        // to bumpVersion.
        return new TextCounter(subject).orIfEmpty(getString(R.string.mailbox_mailmessage_empty_subject)).bumpVersion().getText();
    }

    /**
     * The text passed in is not used; the body is rebuilt instead.
     */
    @Override
    protected void setBody(String message)
    {
        bodyEdit.setText(buildBodyText(), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected String buildFormattedBodyHtml()
    {
        String body = super.buildFormattedBodyHtml();
        HtmlFormatter formatter = getHtmlFormatter();
        String signature = getSignature();
        // The signature wrapper is applied only when a signature exists, while the blockquote is
        // always added around the result.
        String subscriptedBody = signature != null ?
                formatter.wrapSubscription(body, isOwnSignature(signature, getActivity(), getLogin())) :
                body;
        return formatter.addBlockquote(subscriptedBody, message);
    }

    protected void setBodyText(String body) {
        bodyEdit.setText(body);
    }

    @Override
    protected void appendAttachmentsText()
    {
        // Replaces the whole body with the plain-text layout, matching buildReplyBodyText:
        // signature, three newlines, sender line, two newlines, then the original plain body.
        String body = getSignatureText() + "\n\n\n" + getQuoteHeader(false) + "\n\n"+ message.getBodyPlain();
        setBodyText(body);
    }

    @Override
    protected String getQuoteHeader(boolean isExpertMode)
    {
        return buildSenderLine(getActivity(), message, isExpertMode);
    }


    /**
     * Static form of the same layout for callers without a fragment, and it always uses the
     * non-expert sender line.
     */
    public static String buildReplyBodyText(Context context, MailMessageContent message, String signature)
    {
        return NewMailFragment.buildSignature(context, signature)
                + "\n\n\n"
                + buildSenderLine(context, message, false)
                + "\n\n"
                + message.getBodyPlain();
    }

    private static String buildSenderLine(Context context, MailMessageContent message, boolean isExpertMode)
    {
        String date = DateFormatter.format(message.getFullDate());
        String from = message.getFromFull();
        // Produces "<date> <symbol> <sender>:", with the sender passed through formatSender only
        // in expert mode.
        return date
                + " "
                + context.getString(R.string.reply_header_sender_symbol)
                + " "
                + (isExpertMode ? formatSender(from) : from)
                + ":";
    }

    @Override
    protected String getToText()
    {
        Intent intent = getActivity().getIntent();
        boolean replyAll = intent.getBooleanExtra("reply_all", false);
        String text;
        // Reply-all needs both the extra and message.canReplyAll(). Otherwise the reply-to address
        // is used and is also set as permission text on every recipient adapter.
        if (message.canReplyAll() && replyAll) {
            text = message.getReplyAllTo();
        } else {
            for (SuggestionAdapter adapter : getRecipientAdapters()) {
                adapter.setPermissionText(message.getReplyTo());
            }
            text = message.getReplyTo();
        }
        return text;
    }

    @Override
    protected String getCcText()
    {
        Intent intent = getActivity().getIntent();
        boolean replyAll = intent.getBooleanExtra("reply_all", false);
        // Unlike getToText, Cc follows the extra alone, without checking canReplyAll.
        return replyAll ? message.getReplyAllCC() : "";
    }

    @Override
    protected SendMessageType getSendMessageType()
    {
        return SendMessageType.REPLY;
    }

    @Override
    protected String getSendingModeMessageId()
    {
        return getHeaderInfo().getMailMessageId();
    }

    @Override
    protected String replaceSuffix(String text, String oldSuffix, String newSuffix)
    {
        return replaceSuffixInText(text, oldSuffix, newSuffix);
    }

    @Override
    protected boolean hasAttachments()
    {
        return message.hasInlineAttaches();
    }
}
