/*
 * Builds the compose screen for forwarding a message by reusing the web-view reply flow with a
 * forward header, a normalized subject and focus on the recipient field. The quote shown in the
 * WebView is the header and the original HTML, followed by an attachments block. When the user
 * turns the quote into editable text, the header, the original plain body and the same block are
 * written into the body field instead. ForwardAttachmentsText and its builder render the link and
 * cloud attachment lists. They use either newline or <br> separators, and HTML-encode values only
 * in the <br> mode.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.share.NewMailParameters;
import tormail.mail.ru.R;

public class ForwardMessageFragment extends ReplyWebViewFragment {
    /**
     * The mail parameters reach the fragment through the argument bundle set here, together with
     * the HTML and plain-text content types.
     */
    public static ForwardMessageFragment newInstance(NewMailParameters newMailParameters) {
        ForwardMessageFragment fragment = new ForwardMessageFragment();
        Bundle arguments = createArguments(newMailParameters, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        return super.createContentView(inflater, parent, bundle);
    }

    @Override
    protected void setSubject(String subject) {
        // Subjects pass through normalizeSubject before reaching the base setter, so an empty
        // subject is replaced by the localized empty-subject text.
        super.setSubject(normalizeSubject(subject));
    }

    @Override
    protected void setInitialFocus() {
        toField.requestFocus();
    }

    @Override
    protected String normalizeSubject(String subject) {
        // An empty subject is first replaced with the localized empty-subject string, then the
        // text goes through TextCounter's bumpIndex before being returned; a non-empty subject
        // skips the replacement.
        return new TextCounter(subject).orIfEmpty(getString(R.string.mailbox_mailmessage_empty_subject)).bumpIndex().getText();
    }

    @Override
    protected void setBody(String message) {
        // The field is filled from getFormattedBody as a spannable buffer, so spans can later be
        // attached to the text.
        bodyField.setText(getFormattedBody(), TextView.BufferType.SPANNABLE);
    }

    /**
     * Produces the plain-text form of the forwarded quote: the non-linkified header, three
     * newlines, the original plain body, two newlines, then the attachments block built with the
     * default newline separator and therefore without HTML encoding. appendAttachmentsText adds
     * this after the user's own text when the quote is switched to edit mode.
     */
    private String buildAttachmentsText() {
        return new StringBuilder()
                .append(getQuoteHeader(false))
                .append("\n")
                .append("\n")
                .append("\n")
                .append(message.getBodyPlain())
                .append("\n")
                .append("\n")
                .append(ForwardAttachmentsText.create(getActivity(), message).addLinkAttachments().addCloudAttachments().build())
                .toString();
    }

    @Override
    protected String getQuoteHtml() {
        // With the <br> separator the builder HTML-encodes file names, the expiry text and cloud
        // referers, so the block can be concatenated directly after the quote HTML.
        ForwardAttachmentsText forwardAttachmentsText = ForwardAttachmentsText.create(getActivity(), message)
                .setSeparator("<br>")
                .addLinkAttachments()
                .addCloudAttachments()
                .build();
        // Nothing is inserted between the quote and the block, which begins with its own "--"
        // line; with neither link nor cloud attachments the block is empty and only the base quote
        // remains.
        return super.getQuoteHtml() + forwardAttachmentsText;
    }

    @Override
    protected void appendAttachmentsText() {
        // Three newlines separate whatever the user has already typed from the plain-text quote,
        // and the combined String replaces the field text.
        CharSequence bodyText = bodyField.getText();
        bodyField.setText(bodyText.toString() + "\n" + "\n" + "\n" + buildAttachmentsText());
    }

    @Override
    protected String getQuoteHeader(boolean linkifyAddresses) {
        // With linkifyAddresses true the header is HTML: addresses become mailto links through
        // linkifyAddress and the subject is HTML-encoded; with false every value is appended raw.
        // Lines are joined with newlines in both modes.
        StringBuilder title = new StringBuilder();

        title.append("-------- ");
        title.append(getString(R.string.forwarded_message));
        title.append(" --------\n");

        // From, To and CC lines appear only when the value is neither null nor empty, so a message
        // without CC gets no CC line; the date and subject lines are always present.
        if (message.getFromFull() != null && !message.getFromFull().equals("")) {
            String fromShown = linkifyAddresses ? linkifyAddress(message.getFromFull()) : message.getFromFull();
            title.append(getString(R.string.mailbox_from)).append(" ");
            title.append(fromShown);
            title.append("\n");
        }

        if (message.getTo() != null && !message.getTo().equals("")) {
            String toShown = linkifyAddresses ? linkifyAddress(message.getTo()) : message.getTo();
            title.append(getString(R.string.mailbox_to)).append(" ");
            title.append(toShown);
            title.append("\n");
        }

        if (message.getCC() != null && !message.getCC().equals("")) {
            String CCShown = linkifyAddresses ? linkifyAddress(message.getCC()) : message.getCC();
            title.append(getString(R.string.mailbox_cc)).append(" ");
            title.append(CCShown);
            title.append("\n");
        }

        String subject = message.getSubject();
        // The subject line ends the header with no trailing newline; callers add their own
        // spacing, "<br><br>" in getQuoteHtml and three newlines in buildAttachmentsText.
        return title.append(getString(R.string.forward_header_date_symbol)).append(" ")
                .append(DateFormatter.format(message.getFullDate()))
                .append("\n")
                .append(getString(R.string.forward_header_subject_symbol)).append(" ")
                .append(linkifyAddresses && subject != null ? TextUtils.htmlEncode(subject) : subject).toString();
    }

    @Override
    protected void initFieldValues() {
        // Runs after the base initialization, which has already replaced the editor's inline
        // attachments with the message's inline ones.
        super.initFieldValues();
        updateAttachments();
    }

    @Override
    protected boolean hasAttachments() {
        // True if the editor holds any entry or the original message reports inline attachments,
        // so it stays true even after edit or delete cleared the editor's inline list.
        return getAttachmentsEditor().getCurrentAttachments().size() != 0 || message.hasInlineAttaches();
    }

    @Override
    protected String getQuotePrefix() {
        return "";
    }

    @Override
    protected String getQuoteSuffix() {
        return "";
    }

    @Override
    protected String getSendingModeMessageId() {
        // The forward is tied to the original through the message id from the header info.
        return getMessageHeaderInfo().getMailMessageId();
    }

    @Override
    protected SendMessageType getSendMessageType() {
        return SendMessageType.FORWARD;
    }

    @Override
    protected String replaceSuffix(String body, String oldSuffix, String newSuffix) {
        return replaceFirstAfterNewline(body, oldSuffix, newSuffix);
    }

    /**
     * Holds the joined text of the two attachment sections; toString returns it, which is how it
     * is concatenated into the quote strings.
     */
    static class ForwardAttachmentsText {
        private String text;

        private ForwardAttachmentsText(AttachmentsTextBuilder builder) {
            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append(builder.linksSection);
            // Example with the newline separator: a links section L and a cloud section C give
            // L\n\nC; if either is empty the other is used alone with no blank line, and both
            // empty give an empty string.
            if (!TextUtils.isEmpty(builder.linksSection) && !TextUtils.isEmpty(builder.cloudSection)) {
                resultBuilder.append(builder.lineSeparator)
                        .append(builder.lineSeparator);
            }
            resultBuilder.append(builder.cloudSection);
            text = resultBuilder.toString();
        }

        public static AttachmentsTextBuilder create(Context context, MailMessageContent messageContent) {
            return new AttachmentsTextBuilder(context, messageContent);
        }

        public String toString() {
            return text;
        }

        static class AttachmentsTextBuilder {
            private Context context;
            private MailMessageContent content;
            /**
             * The separator defaults to a newline; setSeparator has to be called before the add
             * methods, because they write the separator into their section text as they run.
             */
            private String lineSeparator = "\n";
            private String linksSection = "";
            private String cloudSection = "";

            public AttachmentsTextBuilder(Context context, MailMessageContent content) {
                this.context = context;
                this.content = content;
            }

            public AttachmentsTextBuilder addLinkAttachments() {
                Collection<AttachLink> linkAttaches = content.getAttachLinksList();
                // No header is written when the message has no link attachments, leaving
                // linksSection empty.
                if (!linkAttaches.isEmpty()) {
                    StringBuilder filesSectionBuilder = new StringBuilder();
                    filesSectionBuilder
                            .append("--").append(lineSeparator)
                            .append(context.getString(R.string.files_mail_ru_header));

                    // Numbering starts at 1 and counts only this section's entries; the cloud
                    // section restarts at 1.
                    int i = 1;
                    for (AttachLink attach : linkAttaches) {
                        appendAttachmentLine(filesSectionBuilder, i++, attach);
                    }
                    filesSectionBuilder
                            .append(lineSeparator).append(context.getString(R.string.files_mail_ru_download_link))
                            .append(' ')
                            .append(getLinkGroupUrl());
                    // Only the part of the due date before the first comma is shown; a date
                    // without a comma is kept whole.
                    String formattedDate = content.getAttachLinkDueDate().split(",")[0];
                    filesSectionBuilder
                            .append(lineSeparator)
                            .append(context.getString(R.string.files_mail_ru_expires))
                            .append(" ")
                            .append(formatText(formattedDate));


                    linksSection = filesSectionBuilder.toString();
                }
                return this;
            }

            public AttachmentsTextBuilder addCloudAttachments() {
                Collection<AttachCloud> cloudAttaches = content.getAttachmentsCloud();
                if (!cloudAttaches.isEmpty()) {
                    StringBuilder cloudSectionBuilder = new StringBuilder();
                    cloudSectionBuilder.append("--").append(lineSeparator).append(context.getString(R.string.files_cloud_header));
                    int i = 1;
                    for (AttachCloud attach : cloudAttaches) {
                        // Each cloud entry gets its numbered line followed by a separate line with
                        // its referer text.
                        appendAttachmentLine(cloudSectionBuilder, i++, attach);
                        cloudSectionBuilder
                                .append(lineSeparator)
                                .append(formatText(attach.getReferer(context)));
                    }
                    cloudSection = cloudSectionBuilder.toString();
                }
                return this;
            }

            public AttachmentsTextBuilder setSeparator(String lineSeparator) {
                this.lineSeparator = lineSeparator;
                return this;
            }

            /**
             * Writes one entry as separator, number, ". ", name and size in parentheses with no
             * space before them, for example "\n2. <name>(<size>)".
             */
            private void appendAttachmentLine(StringBuilder filesSectionBuilder, int index, AttachInformation attach) {
                filesSectionBuilder
                        .append(lineSeparator).append(index++).append(". ")
                        .append(formatText(attach.getFullName())).append("(")
                        .append(Attach.getFormattedSize(attach.getFileSizeInBytes(), context.getApplicationContext())).append(")");
            }

            private String formatText(String value) {
                // Encoding is keyed to the separator: exactly "\n" means plain text and values
                // pass through, while any other separator such as "<br>" encodes them; null is
                // returned unchanged.
                if (value == null || "\n".equals(lineSeparator)) {
                    return value;
                }
                return TextUtils.htmlEncode(value);
            }

            /**
             * Returns an empty string when the list or the group id is null, so the download line
             * then ends right after its label and a space.
             */
            private String getLinkGroupUrl() {
                Collection<AttachLink> links = content.getAttachLinksList();
                String linkGroupId = content.getAttachLinkGroupId();
                if (links != null && linkGroupId != null) {
                    return buildDownloadUrl(linkGroupId);
                }
                return "";
            }

            private String buildDownloadUrl(String linkGroupId) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme(context.getString(R.string.files_default_scheme));
                builder.authority(context.getString(R.string.files_default_host));
                builder.appendPath(linkGroupId);
                return builder.toString();
            }

            public ForwardAttachmentsText build() {
                return new ForwardAttachmentsText(this);
            }
        }
    }
}
