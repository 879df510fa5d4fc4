/*
 * Abstract factory for the MailWebViewClient of a message. from ignores its context and always
 * returns a new WebViewClientFactoryImpl.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.fragments.mailbox.WebViewClientFactoryImpl;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Makes the web view client that renders a message body.
 */
public abstract class WebViewClientFactory {

    public static WebViewClientFactory from(Context context) {
        return new WebViewClientFactoryImpl();
    }

    public abstract MailWebViewClient get(Activity activity, MailMessageContent mailContent);
}
