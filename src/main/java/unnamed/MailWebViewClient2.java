/*
 * Lets a caller supply the WebViewClient used when the message printer creates its WebView, and
 * sets the base URL to https plus a host read from string resources.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.webkit.WebViewClient;

import ru.pelraro.mailbox.content.MailMessageContent;

import tormail.mail.ru.R;

public class MailWebViewClient2 extends MailMessagePrinter {

	public MailWebViewClient2(Application context, MailMessageContent body) {
		super(context, body);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void attachClient(WebViewClient client){
		createWebView(client);
	}
	@Override
	protected String getBaseUrl() {
		return "https://" +getContext().getString(R.string.webview_base_host);
	}
}
