/*
 * Handles navigation and resource loads for a message shown in a WebView. Navigation never stays
 * in the WebView. Mailto links go to a compose activity, link-check URLs are unwrapped, tel: links
 * also try a dialer, and the rest open in a custom tab. Requests for cid: URLs are served from the
 * message's inline attachments, loaded through the transport's load-attachment command. The
 * activity is held weakly, and release clears it together with the transport and mailbox context.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "MailWebViewClient")
public class MailWebViewClient extends WebViewClient {

    /**
     * Group 5 captures the mailto value of the compose-URL form; group 6 captures a whole bare
     * mailto: URL, scheme included.
     */
    private static final Pattern mailtoPattern = Pattern
            .compile("((http|https)://(.*mail\\.ru|.*my\\.com)/(cgi-bin/sentmsg|compose/)\\?mailto=(.*?)$)|(mailto:.*$)");
    private static final Pattern cidPattern = Pattern.compile("cid:(.*)");
    private final MailMessageContent message;
    private MailboxContext mailboxContext;
    private Transport transport;
    /**
     * A weak reference does not keep the activity reachable, so every use of it checks for null.
     */
    private WeakReference<Activity> activityRef;

    public MailWebViewClient(Activity activity, MailMessageContent message) {
        this.message = message;
        activityRef = new WeakReference<>(activity);
        mailboxContext = ((MailApplication) activity.getApplicationContext()).getMailboxContext();
        transport = mailboxContext.getTransport();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Activity activity = getActivity();
        // With the activity gone, returning true stops the WebView from loading the URL and
        // nothing is opened.
        if (activity == null) {
            return true;
        }
        String webviewBaseHost = activity.getString(R.string.webview_base_host);
        try {
            String recipient = parseMailtoRecipient(url);
            if (recipient != null) {
                Intent intent = WriteActivity.createIntent(activity, SharingActivity.class);
                // The decoded recipient string becomes the intent's data URI for ACTION_SENDTO.
                intent.setData(Uri.parse(recipient));
                intent.setAction(Intent.ACTION_SENDTO);
                activity.startActivity(intent);
            } else {
                // A link-check URL on the base host, over http or https, is replaced by its url
                // query parameter before being opened. Without that parameter, the check URL
                // itself is opened.
                if (url.startsWith("http://" + webviewBaseHost + "/cgi-bin/link?check=1") || url.startsWith("https://" + webviewBaseHost + "/cgi-bin/link?check=1")) {
                    Uri uri = Uri.parse(url);
                    String urlParam = uri.getQueryParameter("url");
                    if (urlParam != null) {
                        url = urlParam;
                    }
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // The dialer starts only if some activity resolves the intent; returnOnError
                    // gives an empty list, so a failed query skips dialing. The tel: URL still
                    // falls through to openLink below.
                    if (!((List) PackageRequests.create(activity).queryActivities(intent, 0)
                            .returnOnError(new ArrayList<>()).get()).isEmpty()) {
                        activity.startActivity(intent);
                    }
                }
                // Reached by every URL that is not a mailto link, including unwrapped link-check
                // URLs and tel: URLs.
                CustomTabsLauncher.openLink(activity, url);
            }
        } catch (Exception e) {
        }
        // True on every path, even when an exception was swallowed above.
        return true;
    }

    @Nullable
    protected Activity getActivity() {
        return activityRef.get();
    }

    @Nullable
    public static String parseMailtoRecipient(String url) {
        try {
            Matcher matcher = mailtoPattern.matcher(url);
            String recipient = null;
            if (matcher.matches()) {
                if (matcher.group(5) != null) {
                    recipient = matcher.group(5);
                } else {
                    recipient = matcher.group(6);
                }
                if (recipient != null) {
                    // URLDecoder turns percent escapes into characters and plus signs into spaces.
                    return URLDecoder.decode(recipient, "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {/*never*/}
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // From Lollipop on, the WebResourceRequest overload below does the interception, so this
        // overload only intercepts cid: URLs on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return interceptCidRequest(url);
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return interceptCidRequest(request.getUrl().toString());
    }

    /**
     * Returns null for a non-cid URL or a missing activity, and the WebView then loads the request
     * itself.
     */
    private WebResourceResponse interceptCidRequest(String url) {
        Activity activity = getActivity();
        if (activity != null) {
            // The URL must start with cid:, and group 1 is the rest of it; cid:img1 gives img1.
            Matcher matcher = cidPattern.matcher(url);
            if (matcher.matches()) {
                return loadInlineAttach(activity, matcher.group(1));
            }
        }
        return null;
    }

    private WebResourceResponse loadInlineAttach(Activity activity, String cid) {
        Attach attach = findInlineAttachByCid(cid);

        if (attach == null) {
            //fallback
            return null;
        }

        // Any status other than CommandStatus.OK returns null, so the WebView falls back to its
        // own handling.
        CommandStatus<AttachmentLoader.FileResult> status = loadAttach(activity, attach);
        if (status instanceof CommandStatus.OK) {
            return buildResponse(attach, status.getData());
        } else {
            //fallback
            return null;
        }
    }

    @android.support.annotation.Nullable
    private WebResourceResponse buildResponse(Attach attach, AttachmentLoader.FileResult result) {
        WebResourceResponse response;
        try {
            // The attachment's content type becomes the MIME type, and the body streams from the
            // loaded file. A missing file gives null instead of a response.
            response = new WebResourceResponse(attach.getContentType(), "binary", new FileInputStream(result.getFile()));
            setOkStatus(response);
        } catch (FileNotFoundException e) {
            response = null;
        }
        return response;
    }

    /**
     * setStatusCodeAndReasonPhrase exists only from Lollipop, hence the runtime check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setOkStatus(WebResourceResponse response) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            response.setStatusCodeAndReasonPhrase(200, "OK");
        }
    }

    private CommandStatus<AttachmentLoader.FileResult> loadAttach(Activity activity, Attach attach) {
        // The message's sender and id are passed along with the attachment. execute's result is
        // cast to the raw status type.
        return (CommandStatus) transport.createLoadAttachCmd(activity, mailboxContext, message.getFrom(), message.getId(), attach, null).execute();
    }

    /**
     * The first inline attachment whose cid equals the given one wins, so later duplicates are
     * ignored.
     */
    private Attach findInlineAttachByCid(String cid) {
        for (Attach attach : message.getAttachList(Attach.Disposition.INLINE)) {
            if (cid.equals(attach.getCid())) {
                return attach;
            }
        }
        return null;
    }

    /**
     * After release, getActivity returns null, so navigation is swallowed and cid requests fall
     * back; loadAttach is never reached with the nulled transport.
     */
    public void release() {
        activityRef.clear();
        transport = null;
        mailboxContext = null;
    }

}
