/*
 * Shows the quoted original message in a WebView below the compose fields and lets the user expand
 * it, delete it or turn it into editable text. The WebViewState enum pairs a visibility action
 * with an HtmlBodyProvider. The current state therefore decides both which views are shown and how
 * getBodyHtml assembles the outgoing HTML. The state is restored from the saved bundle in
 * createContentView and saved again in onSaveInstanceState. In between it is changed by the expand
 * listener, by confirmed edit and delete dialogs and by the message load result. The quote HTML is
 * formatted off the main thread by FormatHtmlTask and loaded into the WebView when it finishes.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.MessageRenderJsBridge;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AsyncTaskDetachable;
import tormail.mail.ru.R;

public abstract class ReplyWebViewFragment extends ForwardMessageFragmentBase implements FilterSelectionListener {
    /**
     * Bound to the main looper so work posted from other threads can update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Moves to OPENED, whose body provider still appends the quote HTML, so expanding changes only
     * what is visible, not what is sent.
     */
    private View.OnClickListener expandListener = new View.OnClickListener() {
        @Override
        @Analytics
        public void onClick(View view) {
            // Expanding the quote turns on both the WebView and the edit/delete buttons that share
            // setQuoteViewsVisibility.
            state = WebViewState.OPENED;
            setQuoteViewsVisibility(View.VISIBLE);
            webviewOpenButton.setVisibility(View.GONE);
            // A detached fragment gets a stub context, and no event is sent for it
            ContextWrapper activity;
            if (isAdded()) {
                activity = getActivity();
            } else {
                activity = new DetachedContext();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("ExpandQuote"));
            if (!(activity instanceof DetachedContext)) {
                AnalyticsLoggerProvider.from(activity).logEvent("EditMessage_Action", params);
            }
        }
    };
    /**
     * Edit only asks for confirmation here; the state changes in onRequestResult when the dialog
     * returns EDIT_WEB_VIEW with RESULT_OK, and the analytics event is logged whether or not the
     * user confirms.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        @Analytics
        public void onClick(View view) {
            TextDialogFragment dialog = TextDialogFragment.newInstance(R.string.mailbox_edit_web_view_dialog_title, R.string.mailbox_edit_web_view_dialog_message);
                dialog.setTarget(ReplyWebViewFragment.this, RequestCode.EDIT_WEB_VIEW);
                dialog.show(getFragmentManager(), "edit_web_view_dialog");
            ContextWrapper activity;
            if (isAdded()) {
                activity = getActivity();
            } else {
                activity = new DetachedContext();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("EditQuote"));
            if (!(activity instanceof DetachedContext)) {
                AnalyticsLoggerProvider.from(activity).logEvent("EditMessage_Action", params);
            }
        }
    };
    /**
     * Like edit, the delete dialog reports back through onRequestResult with DELETE_WEB_VIEW; a
     * cancelled dialog leaves the state as it was.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        @Analytics
        public void onClick(View view) {
                TextDialogFragment dialog = TextDialogFragment.newInstance(R.string.mailbox_delete_web_view_dialog_title, R.string.mailbox_delete_web_view_dialog_message);
                dialog.setTarget(ReplyWebViewFragment.this, RequestCode.DELETE_WEB_VIEW);
                dialog.show(getFragmentManager(), "delete_web_view_dialog");

            ContextWrapper activity;
            if (isAdded()) {
                activity = getActivity();
            } else {
                activity = new DetachedContext();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("RemoveQuote"));
            if (!(activity instanceof DetachedContext)) {
                AnalyticsLoggerProvider.from(activity).logEvent("EditMessage_Action", params);
            }
        }
    };
    private WebView webView;
    private View replyButtons;
    private View webviewOpenButton;
    private View deleteButton;
    private View editButton;
    /**
     * The state actions set visibility on webviewOpenButton, webView and replyButtons, so these
     * fields must be bound before any state is applied.
     */
    private WebViewState state;

    interface HtmlBodyProvider extends Serializable {
        String getHtmlBody(ReplyWebViewFragment fragment, String quotedBody);
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // Only confirmed dialogs change state. Both outcomes hide the quote and drop inline
        // attachments, but only edit copies the quote into the body as text via
        // appendAttachmentsText, and only delete scrolls the container back to the top.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EDIT_WEB_VIEW:
                    state = WebViewState.EDIT;
                    setQuoteViewsVisibility(View.GONE);
                    clearInlineAttachments();
                    appendAttachmentsText();
                    break;
                case DELETE_WEB_VIEW:
                    state = WebViewState.DELETED;
                    setQuoteViewsVisibility(View.GONE);
                    getMessageContainer().scrollTo(0, 0);
                    clearInlineAttachments();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears every attachment; both edit and delete drop the forwarded attachments.
     */
    private void clearInlineAttachments() {
        getAttachmentsEditor().replaceInlineAttachments(new ArrayList<MailAttacheEntry>());
    }

    protected abstract void appendAttachmentsText();

    @Override
    protected boolean isSendEnabled() {
        // Sending is enabled only once the original message has loaded.
        return message != null;
    }

    @Override
    void onMessageResult(GetMailMessageCmd cmd) {
        // A failed load switches to the empty-content layout; a later successful load moves
        // EMPTY_CONTENT back to CLOSED while any other state, such as a restored OPENED or EDIT,
        // is kept. The state is applied before the base handles the result.
        if (!cmd.statusOK()) {
            state = WebViewState.EMPTY_CONTENT;
        } else {
            if (state == WebViewState.EMPTY_CONTENT) {
                state = WebViewState.CLOSED;
            }
        }
        state.apply(this);
        super.onMessageResult(cmd);
    }

    /**
     * This toggles the WebView and the reply buttons together; VISIBLE or GONE is passed straight
     * through.
     */
    private void setQuoteViewsVisibility(int visible) {
        webView.setVisibility(visible);
        replyButtons.setVisibility(visible);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View result = super.createContentView(inflater, parent, bundle);
        webView = getMessageContainer().getWebView();
        replyButtons = result.findViewById(R.id.reply_buttons);
        webviewOpenButton = result.findViewById(R.id.webview_open_button);
        webviewOpenButton.setOnClickListener(expandListener);
        deleteButton = result.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(deleteListener);
        editButton = result.findViewById(R.id.edit_button);
        editButton.setOnClickListener(editListener);
        // The views are looked up above first because apply changes their visibility.
        state = restoreState(bundle);
        state.apply(this);

        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    WebViewState restoreState(Bundle bundle) {
        // Falls back to CLOSED when there is no saved bundle or nothing is stored under the key
        // that onSaveInstanceState writes.
        return bundle != null && bundle.getSerializable("webview_state_argument") != null ? (WebViewState) bundle.getSerializable("webview_state_argument") : WebViewState.CLOSED;
    }

    protected View getEditButton() {
        return editButton;
    }

    protected View getDeleteButton() {
        return deleteButton;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("webview_state_argument", state);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.reply_header;
    }

    /**
     * This configures the WebView for rendering the quote and attaches it; it runs each time a
     * formatted result arrives.
     */
    private void setupWebView() {
        // JavaScript is enabled for the bridge registered below; the viewport and zoom settings
        // allow pinch zoom without on-screen zoom controls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setInitialScale(1);
        webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(0);
        }

        attachWebView(webView, message);
    }

    @Override
    public void onContentHeightComputed(final int contentHeight) {
        // The height is posted to the main-thread handler so setContentHeight runs on the UI
        // thread whichever thread reports it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getMessageContainer().setContentHeight(contentHeight);
            }
        });
    }

    @Override
    protected void initFieldValues() {
        super.initFieldValues();
        // The text body starts empty; the quote is not put in the text field but formatted in the
        // background from getQuoteHtml and shown in the WebView.
        body = "";
        new FormatHtmlTask(this).execute(new String[]{getQuoteHtml()});

        // The editor starts with the original message's inline attachments; edit and delete later
        // replace them with an empty list.
        getAttachmentsEditor().replaceInlineAttachments(getAttachments(Attach.Disposition.INLINE));
    }

    private void showFormattedResult(HtmlFormatter.FormatResult formattedResult) {
        // setupWebView runs for each formatted result, so the bridge is registered again before
        // every page load.
        setupWebView();

        String updatedReplyHtml = MessageRenderJsBridge.appendScripts(formattedResult.getFormattedHtml());
        // The page is loaded from a string with an https base URL whose host comes from a
        // resource, and the scripts added by appendScripts are part of that HTML.
        webView.loadDataWithBaseURL("https://" + getString(R.string.webview_base_host), updatedReplyHtml, "text/html", "utf-8", null);
    }

    @Override
    protected void fillPersistParams(SendMessagePersistParamsImpl persistParams) {
        super.fillPersistParams(persistParams);
        // Records whether the original had inline attachments, even if they were later cleared
        // from the editor.
        persistParams.setHasInlineAttaches(message.hasInlineAttaches());
    }

    protected abstract String getQuoteHeader(boolean linkBody);

    /**
     * Used in EDIT state, where the quote now lives in the body text: the whole body text is
     * converted to HTML and first-line indentation is removed for the current locale.
     */
    protected String buildFormattedBodyHtml() {
        HtmlFormatter formatter = createHtmlFormatter();
        return formatter.deleteIndentInFirstLine(formatter.toHtml(getBodyText()), getLocale());
    }

    @Override
    protected String getBodyHtml() {
        // CLOSED, OPENED and EMPTY_CONTENT append the quote HTML to the base body, DELETED keeps
        // the base body alone, and EDIT rebuilds the HTML from the body text.
        return state.mHtmlBodyForState.getHtmlBody(this, super.getBodyHtml());
    }

    protected String getQuoteHtml() {
        Map<String, String> attributes = new HashMap<>();
        // The blockquote carries the message id in cite and a left border in the blockquote_line
        // color, masked and printed as six hex digits for the CSS.
        attributes.put("cite", message.getId());
        int color = getResources().getColor(R.color.blockquote_line) & 16777215;
        attributes.put("style", "border-left:1px solid " + String.format("#%06X", new Object[]{Integer.valueOf(color)}) + "; margin:0px 0px 0px 10px; "
                + "padding:0px 0px 0px 10px;");
        String reply = createHtmlFormatter().wrapBlockquote(message.getBodyHTML(), attributes);
        // The header and the blockquote are separated by two line breaks.
        return getQuoteHeader(true) + "<br><br>" + reply;
    }

    /**
     * Example: a contact parsed as name N and address A gives N <a href="mailto:A">A</a>. When
     * name equals address only the link remains, and with an empty address and a different name
     * the result is "N ". Name and address are both HTML-encoded. Text that parses to no address
     * is encoded whole, and null stays null.
     */
    public static String linkifyAddress(String contact) {
        ParsedAddress address = parseFirstAddress(contact);
        String result = null;
        if (address != null) {
            result = "";
            if (!TextUtils.isEmpty(address.getAddress())) {
                String encodedAddress = TextUtils.htmlEncode(address.getAddress());
                result = "<a href=\"mailto:" + encodedAddress + "\">" + encodedAddress + "</a>";
            }

            if (!TextUtils.equals(address.getName(), address.getAddress())) {
                result = (TextUtils.isEmpty(address.getName()) ? "" : TextUtils.htmlEncode(address.getName()) + " ") + result;
            }
        } else {
            result = contact == null ? null : TextUtils.htmlEncode(contact);
        }

        return result;
    }

    private static ParsedAddress parseFirstAddress(String s) {
        ParsedAddress[] addresses = AddressListParser.parse(s);
        // Only the first parsed address is used; an empty parse gives null, which sends
        // linkifyAddress to its encode-whole-input branch.
        return addresses.length > 0 ? addresses[0] : null;
    }

    static class RawBodyProvider implements HtmlBodyProvider {
        private RawBodyProvider() {
        }

        public String getHtmlBody(ReplyWebViewFragment fragment, String quotedBody) {
            return quotedBody;
        }
    }

    static class QuotedBodyProvider implements HtmlBodyProvider {
        private QuotedBodyProvider() {
        }

        public String getHtmlBody(ReplyWebViewFragment fragment, String quotedBody) {
            return quotedBody + fragment.getQuoteHtml();
        }
    }

    static class FormattedBodyProvider implements HtmlBodyProvider {
        private FormattedBodyProvider() {
        }

        public String getHtmlBody(ReplyWebViewFragment fragment, String quotedBody) {
            return fragment.buildFormattedBodyHtml();
        }
    }

    /**
     * Formats the quote HTML on a background thread, holding the fragment through
     * AsyncTaskDetachable so the result is dropped if the fragment is gone.
     */
    static class FormatHtmlTask extends AsyncTaskDetachable<String, Void, HtmlFormatter.FormatResult, ReplyWebViewFragment> {
        private final HtmlFormatter.FormatterParams mFormatterParams;

        public FormatHtmlTask(ReplyWebViewFragment fragment) {
            super(fragment);
            // FormatterParams are taken from the fragment's context on the creating thread, so
            // doInBackground needs only them and the input string.
            mFormatterParams = new HtmlFormatter.FormatterParams(fragment.getContext());
        }

        @Override
        protected void onPreExecute() {
            getFragment().setLoading(this, true);
        }

        protected HtmlFormatter.FormatResult doInBackground(String... strings) {
            HtmlFormatter formatter = new HtmlFormatter(mFormatterParams);
            // Only the first argument is formatted; initFieldValues passes exactly one.
            return formatter.format(strings[0]);
        }

        @Override
        protected void onPostExecute(HtmlFormatter.FormatResult formattedResult) {
            super.onPostExecute(formattedResult);
            // getFragment can be null after detachment, in which case the result is discarded.
            if (getFragment() != null) {
                getFragment().showFormattedResult(formattedResult);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // cancel(false) lets a running format finish without interruption, and a cancelled
            // AsyncTask then skips onPostExecute.
            cancel(false);
        }
    }

    /**
     * Sets the visibility of the expand button, the WebView and the edit/delete buttons for one
     * state.
     */
    interface ViewStateAction extends Serializable {
        void switchToState(ReplyWebViewFragment fragment);
    }

    /**
     * Shows the WebView without the expand button or the edit/delete buttons; used after a failed
     * load.
     */
    static class EmptyStateAction implements ViewStateAction {
        private EmptyStateAction() {
        }

        public void switchToState(ReplyWebViewFragment fragment) {
            fragment.webviewOpenButton.setVisibility(View.GONE);
            fragment.webView.setVisibility(View.VISIBLE);
            fragment.replyButtons.setVisibility(View.GONE);
        }
    }

    static class HiddenStateAction implements ViewStateAction {
        private HiddenStateAction() {
        }

        public void switchToState(ReplyWebViewFragment fragment) {
            fragment.webviewOpenButton.setVisibility(View.GONE);
            fragment.webView.setVisibility(View.GONE);
            fragment.replyButtons.setVisibility(View.GONE);
        }
    }

    static class ClosedStateAction implements ViewStateAction {
        private ClosedStateAction() {
        }

        public void switchToState(ReplyWebViewFragment fragment) {
            fragment.webviewOpenButton.setVisibility(View.VISIBLE);
            fragment.webView.setVisibility(View.GONE);
            fragment.replyButtons.setVisibility(View.GONE);
        }
    }

    static class OpenedStateAction implements ViewStateAction {
        private OpenedStateAction() {
        }

        public void switchToState(ReplyWebViewFragment fragment) {
            fragment.webviewOpenButton.setVisibility(View.GONE);
            fragment.webView.setVisibility(View.VISIBLE);
            fragment.replyButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each state pairs the visibility action run by apply with the body provider read by
     * getBodyHtml; DELETED and EDIT share the hidden layout and differ only in the body.
     */
    enum WebViewState {
        CLOSED(new ClosedStateAction(), new QuotedBodyProvider()),
        OPENED(new OpenedStateAction(), new QuotedBodyProvider()),
        DELETED(new HiddenStateAction(), new RawBodyProvider()),
        EDIT(new HiddenStateAction(), new FormattedBodyProvider()),
        EMPTY_CONTENT(new EmptyStateAction(), new QuotedBodyProvider());

        private final ViewStateAction mSwitchToStateAction;
        private final HtmlBodyProvider mHtmlBodyForState;

        private WebViewState(ViewStateAction action, HtmlBodyProvider provider) {
            mSwitchToStateAction = action;
            mHtmlBodyForState = provider;
        }

        void apply(ReplyWebViewFragment fragment) {
            mSwitchToStateAction.switchToState(fragment);
        }
    }
}
