/*
 * Creates a MailWebViewClient for a given activity and message content. @Keep stops code shrinking
 * from removing the class.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.support.annotation.Keep;

import ru.pelraro.mailbox.content.MailMessageContent;

import unnamed.MailWebViewClient;
import unnamed.WebViewClientFactory;

@Keep
public class WebViewClientFactoryImpl extends WebViewClientFactory {

    @Override
    public MailWebViewClient get(Activity activity, MailMessageContent mailContent) {
        return new MailWebViewClient(activity, mailContent);
    }
}
