/*
 * Prints one mail message through the platform print framework. The message is turned into a
 * standalone HTML page and loaded into an off-screen WebView with the asset folder as base URL.
 * When the WebView reports the page finished, it is wrapped in a print adapter and handed to the
 * activity's PrintManager. printDocument only starts this chain and returns; printing happens
 * later on the WebView callback, and the static reference keeps the WebView reachable until then.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

import tormail.mail.ru.R;

public class MailMessagePrinter {

    /**
     * Application context used for string resources and for creating the WebView; only the print
     * call needs the activity.
     */
    private Context context;
    private MailMessageContent message;
    // Callers drop the printer at once, so the loading WebView is held here until it is printed.
    private static WebView sLoadingWebView;

    public MailMessagePrinter(Application context, MailMessageContent message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Each call replaces the static reference with a new WebView, so a second call made before the
     * first page finishes leaves only the newer WebView held.
     */
    public void printDocument(final Activity activity) {
        sLoadingWebView = createWebView(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // let the WebView handle the navigation itself
                return false;
            }

            // Runs once the HTML load completes; the static reference is cleared only after the
            // print job has been handed over.
            @Override
            public void onPageFinished(WebView webView, String url) {
                printWebView(webView, activity);
                sLoadingWebView = null;
            }
        });
    }

    /**
     * Fills a fixed template with plain String.replace, which swaps every occurrence literally.
     * Message text in the header goes through TextUtils.htmlEncode, so a subject "A & B" becomes
     * "A &amp; B". The body is inserted as raw HTML, and the date and resource strings are not
     * encoded. The IF/ELSE markers and bracketed texts are HTML comments, so the page shows only
     * the substituted values, and an empty subject shows the empty-subject resource string.
     */
    private String buildHtml() {
        // The body is substituted after the header tokens, so token-like text inside the body is
        // not touched by those replacements.
        String html = ("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "  <meta charset=\"utf-8\" />\n" +
                "\t<title>##SingleProductName## <!--{ Письмо от }--> ##From##</title>\n" +
                "  <style type=\"text/css\">\n" +
                "    html, body{\n" +
                "      font: 12px Arial, sans-serif;\n" +
                "      background: #ffffff;\n" +
                "      color: #000000;\n" +
                "      margin: 0px;\n" +
                "      padding: 0px;\n" +
                "    }\n" +
                "    a{\n" +
                "       color: #2C5D92;\n" +
                "    }\n" +
                "    a:visited{\n" +
                "      color: #2C5D92;\n" +
                "    }\n" +
                "    a:active{\n" +
                "      color: #2C5D92;\n" +
                "    }\n" +
                "    pre {\n" +
                "      font-family: Tahoma, Verdana, sans-serif; \n" +
                "      font-size: 10pt;\n" +
                "    }\n" +
                "    td{\n" +
                "      font-size: 12px; \n" +
                "      font-family: Arial, sans-serif;\n" +
                "    }\n" +
                "    .print-body{\n" +
                "      margin: 55px 60px 65px;\n" +
                "    }\n" +
                "    .print-header{\n" +
                "      color: #a1a1a1;\n" +
                "      margin-bottom: 28px; \n" +
                "      border-bottom: 2px solid #a1a1a1;\n" +
                "      padding-bottom: 24px;\n" +
                "    }\n" +
                "    .print-header__titles{\n" +
                "      text-align: right;   \n" +
                "      text-align: left;\n" +
                "      font-size: 19px;\n" +
                "    }\n" +
                "    .print-header__row{\n" +
                "      font-size: 19px;\n" +
                "      margin-top: 8px;\n" +
                "    }\n" +
                "    .print-header__row_first{\n" +
                "      margin-top: 15px;\n" +
                "    }\n" +
                "    .print-header__logo{\n" +
                "      float: right;\n" +
                "      width: 190px;\n" +
                "      margin-top: 3px;\n" +
                "    }\n" +
                "    .subject{\n" +
                "      color:#333333; \n" +
                "      font-size: 32px;\n" +
                "      margin-top: 4px;\n" +
                "    } \n" +
                "  </style>\n" +
                "  <style type=\"text/css\" media=\"print\">\n" +
                "    html, body{\n" +
                "      font: 12px Arial, sans-serif;\n" +
                "    }\n" +

                "    .print-body{\n" +
                "      margin: 0;\n" +
                "    }\n" +

                "    .subject{\n" +
                "      font-size: 15pt;\n" +
                "    }\n" +

                "    .print-header__row{\n" +
                "      font-size: 9pt;\n" +
                "    }\n" +

                "    .print-header__titles{\n" +
                "      font-size: 9pt;\n" +
                "    }\n" +

                "    .print-header{\n" +
                "      margin-bottom: 22.5px;\n" +
                "      padding-bottom: 22.5px;\n" +
                "    }\n" +

                "    .print-header__logo_mycom{\n" +
                "      width: 87pt;\n" +
                "    }\n" +
                "    .print-header__logo_mail{\n" +
                "      width: 100.5pt;\n" +
                "    }\n" +
                "  </style>\n" +
                "\n" +
                "</head>\n" +
                "\n" +
                "<div class=\"print-body\">\n" +
                "  <div class=\"print-header\">\n" +
                "    <img src=\"print_logo.png\" class=\"print-header__logo\"/>\n" +
                "    <div class=\"print-header__titles\">\n" +
                "      <div>##Date##</div>\n" +
                "      <div class=\"subject\"><!-- IF Subject -->##Subject##<!-- ELSE --><!--{ &lt;Без темы&gt; }--><!-- /IF --></div>\n" +
                "    </div>\n" +
                "    <!-- IF FromFull -->\n" +
                "      <div class=\"print-header__row print-header__row_first\"><!--{ От: }--> ##FromFull##</div>  \n" +
                "    <!-- /IF FromFull -->\n" +
                "    <!-- IF To -->\n" +
                "      <div class=\"print-header__row\"><!--{ Кому: }--> ##To##</div> \n" +
                "  </div>\n" +
                "\n" +
                "  <table border=\"0\" cellspacing=\"0\" cellpadding=\"2\" width=\"100%\">\n" +
                "    <tr>\n" +
                "      <td>\n" +
                "        <style type=\"text/css\">##style_for_message##</style>\n" +
                "        <div id=\"viewmessagebody\">\n" +
                "          <div id=\"viewmessagebody_BODY\">##let_body##</div>\n" +
                "        </div>\n" +
                "      </td>\n" +
                "    </tr>\n" +
                "  </table>\n" +
                "  ##ATTACH_INFO##\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>")
                .replace("##Date##", DateFormatter.getInstance().format(message.getFullDate(), getContext()))
                .replace("##From##", TextUtils.htmlEncode(message.getFrom()))
                .replace("##SingleProductName##", getContext().getString(R.string.app_name) + " " + getContext().getString(R.string.mailbox_fwd_mail_message_utils_mail_from))
                .replace("##Subject##", TextUtils.isEmpty(message.getSubject()) ? getContext().getString(R.string.mailbox_mailmessage_empty_subject) : TextUtils.htmlEncode(message.getSubject()))
                .replace("##FromFull##", getContext().getString(R.string.mailbox_from) + " " + TextUtils.htmlEncode(message.getFromFull()))
                .replace("##To##", getContext().getString(R.string.mailbox_to) + " " + TextUtils.htmlEncode(message.getTo()))
                .replace("##let_body##", message.getBodyHTML());
        // Without attachments the token is still replaced, with an empty string, so the literal
        // marker never reaches the page.
        if (message.getAttachCount() > 0) {
            html = html.replace("##ATTACH_INFO##", buildAttachmentList());
        } else {
            html = html.replace("##ATTACH_INFO##", "");
        }
        return html;
    }

    /**
     * Lists only entries with the ATTACHMENT disposition, one htmlEncoded list item per name;
     * String.valueOf turns a null name into the text "null". If the message counts attachments but
     * none has that disposition, the block still renders its rule above an empty list.
     */
    private String buildAttachmentList() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Attach attach : message.getAttachList(Attach.Disposition.ATTACHMENT)) {
            stringBuilder.append("<li>" + TextUtils.htmlEncode(String.valueOf(attach.getFullName())) + "</li>\n");
        }
        String attachBlock = "    <style>\n" +
                "      li{margin:5px 0;}\n" +
                "    </style>\n" +
                "    <hr size=\"3\" noshade=\"\" color=\"#333333\" />\n" +
                "    \n" +
                "    <ul>\n" +
                "      ##ATTACHES##" +
                "    </ul>\n" +
                "  <!-- /IF -->\n";
        attachBlock = attachBlock.replace("##ATTACHES##", stringBuilder.toString());
        return attachBlock;
    }

    /**
     * API 19 is the level that the print framework used by printWebView and createPrintAdapter
     * requires.
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The client is set before loading so that its onPageFinished fires for this content; the HTML
     * is built here, at creation time.
     */
    protected WebView createWebView(WebViewClient webViewClient) {
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(webViewClient);
        String content = buildHtml();

        webView.loadDataWithBaseURL(
                getBaseUrl(),
                content,
                "text/html",
                "UTF-8",
                null
        );
        return webView;
    }

    /**
     * The asset root as base URL lets the template's relative print_logo.png load from the app's
     * assets.
     */
    protected String getBaseUrl() {
        return "file:///android_asset/";
    }

    /**
     * The job name is the app name, " - " and the raw subject, so an empty subject leaves a
     * trailing separator and a null one reads "null". Default attributes leave paper and layout to
     * the print dialog.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printWebView(WebView webView, Activity activity) {
        PrintDocumentAdapter printAdapter = createPrintAdapter(webView);

        // PrintManager is taken from the activity rather than the stored application context,
        // since the platform needs an activity context to start a print job.
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        printManager.print(
                getContext().getString(R.string.app_name) + " - " + message.getSubject(),
                printAdapter,
                new PrintAttributes.Builder().build()
        );
    }

    /**
     * Protected seam; the adapter renders whatever the WebView has loaded.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected PrintDocumentAdapter createPrintAdapter(WebView webView) {
        return webView.createPrintDocumentAdapter();
    }

    protected Context getContext() {
        return context;
    }
}
