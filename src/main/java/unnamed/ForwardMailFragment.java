/*
 * Turns the reply screen into a forward-as-is screen. The inherited layout loses its reply
 * buttons, body editor, copy fields and attach button, the subject and copy fields are disabled,
 * and a gray overlay covers the area from a divider down. Recipients start empty, the quote is the
 * original HTML body with no caption, and sending uses the REDIRECT type with the original message
 * id. The screen always reports itself unchanged and with attachments, and tapping an attachment
 * does nothing.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;

import tormail.mail.ru.R;

public class ForwardMailFragment extends ReplyWebViewFragment
{

    private View grayOutView;

    public static ForwardMailFragment newInstance(NewMailParameters parameters)
    {
        ForwardMailFragment fragment = new ForwardMailFragment();
        fragment.setArguments(
                createArguments(parameters,
                        SelectMailContent.ContentType.HTML,
                        SelectMailContent.ContentType.PLAIN_TEXT));
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View contentView = super.createContentView(layoutInflater, container, savedInstanceState);
        // These ids must exist in the layout the parent inflates, because setVisibility on a null
        // lookup result would throw.
        contentView.findViewById(R.id.reply_buttons).setVisibility(View.GONE);
        contentView.findViewById(R.id.mailbox_create_new_body).setVisibility(View.GONE);
        contentView.findViewById(R.id.copy).setVisibility(View.GONE);
        contentView.findViewById(R.id.blind_copy).setVisibility(View.GONE);
        contentView.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
        contentView.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
        contentView.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
        contentView.findViewById(R.id.add_attach_btn).setVisibility(View.GONE);
        // Fields are disabled rather than hidden, so their values still show but cannot be edited.
        subjectEdit.setEnabled(false);
        getCcField().setEnabled(false);
        getBccField().setEnabled(false);

        final View divider = contentView.findViewById(R.id.gray_line_divider_5);
        grayOutView = contentView.findViewById(R.id.gray_out);
        grayOutView.setVisibility(View.VISIBLE);

        // Keeps the gray overlay starting right at the divider
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // The offset is recomputed before every draw, since a layout pass can set the
                // overlay's top again. For example, a content top of 120 and a divider top of 480
                // give setTop(360).
                Rect dividerLocation = new Rect();
                Rect parent = new Rect();
                contentView.getGlobalVisibleRect(parent);

                divider.getGlobalVisibleRect(dividerLocation);
                int delta = dividerLocation.top - parent.top;
                grayOutView.setTop(delta);
                // Returning true lets the draw go ahead.
                return true;
            }
        });

        return contentView;
    }

    @Override
    WebViewState restoreState(Bundle inState)
    {
        // The saved state is ignored, so the quoted view always comes back opened.
        return WebViewState.OPENED;
    }

    @Override
    protected AttachItemsAdapter<MailAttacheEntry, ?> createAttachmentsAdapter()
    {
        return new ClickableAttachAdapter<>(getActivity(), new ArrayList<MailAttacheEntry>(), new ClickableAttachAdapter.OnPositionClickListener() {
            @Override
            public void onPositionClick(int position) {

            }
        });
    }

    @Override
    public boolean isUnchanged()
    {
        return true;
    }

    @Override
    protected void initFieldValues()
    {
        // The parent fills the fields first, and its recipients are then replaced by empty arrays.
        // Calling super after these lines would bring the parent's recipients back.
        super.initFieldValues();
        replaceInitialAttachments();
        toRecipients = new ParsedAddress[0];
        ccRecipients = new ParsedAddress[0];
        bccRecipients = new ParsedAddress[0];
        bodyEdit.setVisibility(View.GONE);
    }

    @Override
    protected boolean hasAttachments()
    {
        return true;
    }

    /**
     * The quote is the original message's full HTML body.
     */
    @Override
    protected String getQuoteHtml()
    {
        return message.getBodyHTML();
    }

    @Override
    protected void appendAttachmentsText()
    {
    }

    @Override
    protected String getQuoteHeader(boolean isExpertMode)
    {
        return "";//No caption for forwarded text.
    }

    @Override
    protected SendMessageType getSendMessageType()
    {
        return SendMessageType.REDIRECT;
    }

    @Override
    protected String getSendingModeMessageId()
    {
        return getHeaderInfo().getMailMessageId();
    }

}
