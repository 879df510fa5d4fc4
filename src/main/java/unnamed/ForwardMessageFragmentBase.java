/*
 * Builds the reply and forward compose screen by wrapping the base fragment's compose view in a
 * message container. Subclasses fill in hooks: the quote prefix and suffix, the recipient texts,
 * and the attachments. buildBodyText joins these around the signed body. A detachable task
 * registered through setLoading is detached when the fragment detaches, and the HTML formatter is
 * created lazily once per fragment. Static helpers edit the quoted text by swapping a trailing
 * suffix or the first line-starting string.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.bridelio.android.view.web.MailMessageContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.settings.AccountSubscriptPreference;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.ui.attachmentsgallery.AsyncTaskDetachable;

import tormail.mail.ru.R;

/**
 * Base of the screens that answer or pass on a loaded message: the compose fields are the header
 * of a message container whose web view shows the original message.
 */
public abstract class ForwardMessageFragmentBase extends BaseMailFragment {

    /**
     * Set in createContentView; null until the view has been created.
     */
    private MailMessageContainer mMessageContainer;
    private HtmlFormatter mHtmlFormatter;
    private AsyncTaskDetachable<?, ?, ?, ?> mLoadingTask;

    @Override
    protected int getLayoutId() {
        return R.layout.reply_header;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is inflated first because it is the parent the base compose view is
        // created under. That view then becomes the container's header, and the container is
        // returned as the fragment's root.
        mMessageContainer = (MailMessageContainer) inflater.inflate(R.layout.reply_message_container, container, false);
        View header = super.createContentView(inflater, mMessageContainer, savedInstanceState);
        mMessageContainer.setHeader(header);
        return mMessageContainer;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The task is told of the detach and the reference is cleared, so a later detach does
        // nothing.
        if (mLoadingTask != null) {
            mLoadingTask.onDetach();
            mLoadingTask = null;
        }
    }

    protected MailMessageContainer getMessageContainer() {
        return mMessageContainer;
    }

    protected MailViewFragment.HeaderInfo<?> getMessageHeaderInfo() {
        return getHeaderInfo();
    }

    /**
     * A running formatting task is told when the fragment goes away.
     */
    void setLoading(AsyncTaskDetachable<?, ?, ?, ?> task, boolean loading) {
        // Passing loading = false clears the held task whatever task is given, so a finished task
        // is not detached later.
        mLoadingTask = loading ? task : null;
    }

    /**
     * A forward starts with no addresses; replies take theirs from ReplyMailFragment.
     */
    @Override
    protected String getToText() {
        return "";
    }

    @Override
    protected String getCcText() {
        return "";
    }

    protected CompoundLetterView getCcField() {
        return copyField;
    }

    protected CompoundLetterView getBccField() {
        return blindCopyField;
    }

    /**
     * Collects suggestion adapters in field order: to, cc, bcc, then the combined copy field. A
     * field whose adapter is of another type, or null, is skipped, since instanceof is false for
     * null.
     */
    protected List<SuggestionAdapter> getRecipientAdapters() {
        List<SuggestionAdapter> adapters = new ArrayList<>();
        for (CompoundLetterView field : new CompoundLetterView[]{toField, copyField, blindCopyField, copyBlindCopyField}) {
            ListAdapter adapter = field.getAutoCompleteInput().getAdapter();
            if (adapter instanceof SuggestionAdapter) {
                adapters.add((SuggestionAdapter) adapter);
            }
        }
        return adapters;
    }

    protected HtmlFormatter createHtmlFormatter() {
        return new HtmlFormatter(new HtmlFormatter.FormatterParams(getActivity()));
    }

    protected HtmlFormatter getHtmlFormatter() {
        // Created on first use and kept for the fragment's life. createHtmlFormatter is the hook a
        // subclass overrides to change it.
        if (mHtmlFormatter == null) {
            mHtmlFormatter = createHtmlFormatter();
        }
        return mHtmlFormatter;
    }

    protected Locale getLocale() {
        // Read from the current resources configuration on every call, not stored.
        return getResources().getConfiguration().locale;
    }

    /**
     * The sender as it stands in an HTML quote header.
     */
    protected static String formatSender(String from) {
        // Null stays null. Otherwise characters such as < and & become entities, e.g. "A <a@b>"
        // becomes "A &lt;a@b&gt;".
        return from == null ? null : TextUtils.htmlEncode(from);
    }

    protected String getSignatureText() {
        return getSignature();
    }

    /**
     * False while the signature is the default one for the account, which is then shown as plain
     * text.
     */
    protected static boolean isOwnSignature(String signature, Context context, String login) {
        // The default signature is rebuilt from the account's subscript on every call and compared
        // by content. TextUtils.equals also counts two nulls as equal.
        String defaultSignature = NewMailFragment.buildSignature(context, AccountSubscriptPreference.getSubscript(context, login));
        return !TextUtils.equals(signature, defaultSignature);
    }

    /**
     * The editable body: the text and the signature, between the quote prefix and suffix.
     */
    protected String buildBodyText() {
        // The order of steps matters. The body is normalized, then the signature is appended, and
        // only then do the quote prefix and suffix go around it. With the default empty prefix and
        // suffix, the result is just the signed body.
        return getQuotePrefix() + appendSignature(normalizeBody(body)) + getQuoteSuffix();
    }

    protected String getFormattedBody() {
        return buildBodyText();
    }

    protected String getQuotePrefix() {
        // Empty here and in getQuoteSuffix; subclasses put their quote framing in these two hooks.
        return "";
    }

    protected String getQuoteSuffix() {
        return "";
    }

    protected void updateAttachments() {
        replaceInitialAttachments();
    }

    protected String replaceSuffix(String text, String oldSuffix, String newSuffix) {
        return replaceSuffixInText(text, oldSuffix, newSuffix);
    }

    /**
     * Replaces oldSuffix at the end of text; text without it is returned as it is.
     */
    protected static String replaceSuffixInText(String text, String oldSuffix, String newSuffix) {
        // Also returns text unchanged when text is null or oldSuffix is empty. Example: text
        // "abc--", oldSuffix "--", newSuffix "!!" gives "abc!!".
        if (text != null && !TextUtils.isEmpty(oldSuffix) && text.endsWith(oldSuffix)) {
            return text.substring(0, text.length() - oldSuffix.length()) + newSuffix;
        }
        return text;
    }

    /**
     * Replaces the first oldStr that starts a line; text without one is returned as it is.
     */
    protected static String replaceFirstAfterNewline(String text, String oldStr, String newStr) {
        if (text == null || TextUtils.isEmpty(oldStr)) {
            return text;
        }
        // A match at position 0 counts as line-starting. Otherwise the search looks for a newline
        // followed by oldStr and steps one past the newline.
        int index = text.startsWith(oldStr) ? 0 : -1;
        if (index < 0) {
            int found = text.indexOf("\n" + oldStr);
            index = found < 0 ? -1 : found + 1;
        }
        if (index < 0) {
            return text;
        }
        // Example: text "a\nX b\nX", oldStr "X", newStr "Y". The search finds "\nX" at 1, so index
        // is 2, giving "a\nY b\nX". Only the first match is replaced.
        return text.substring(0, index) + newStr + text.substring(index + oldStr.length());
    }
}
