/*
 * Runs on the IntentService worker thread. It reads EXTRA_URL, builds a SendPongCmd around a
 * PongRequest made from that URL, and executes it through a SyncCommandChain. Nothing is sent if
 * the application or its mailbox context is unavailable.
 */
package ru.pelraro.util.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.SendPongCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.PongRequest;
import unnamed.SyncCommandChain;

/** Sends a pong request to the URL passed in the intent */
@LogConfig(logLevel = Level.V, logTag = "SendPongTask")
public class SendPongTask extends IntentService {

    public static final String ACTION_PONG = "ru.pelraro.service.PONG_ACTION";

    public static final String EXTRA_URL = "ru.pelraro.service.EXTRA_URL";

    public SendPongTask() {
        this("SendPongTask");
    }

    public SendPongTask(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives a null url. Uri.parse then throws NullPointerException.
        final String url = intent.getStringExtra(EXTRA_URL);

        MailApplication app = getMailApp();
        MailboxContext mailboxContext = getMailboxContext();

        // If no mailbox context is available, the intent is dropped without sending.
        if (app != null && mailboxContext != null) {
            SendPongCmd command = getSendPongCmd(app, mailboxContext, url);
            SyncCommandChain commandChain = new SyncCommandChain(app, mailboxContext, SendPongCmd.class);
            commandChain.addCommand(command);
            // Runs inside onHandleIntent, so the command executes on the service's worker thread.
            commandChain.execute();
        }
    }

    @NotNull
    private SendPongCmd getSendPongCmd(@NotNull Context context, @NotNull MailboxContext mailboxContext, String url) {
        Uri uri = Uri.parse(url);
        SendPongCmd.PongCommandParams params = new SendPongCmd.PongCommandParams(mailboxContext);
        PongRequest pongRequest = new PongRequest(context, uri.buildUpon());
        return new SendPongCmd(getApplicationContext(), params, pongRequest);
    }

    @Nullable
    private MailboxContext getMailboxContext() {
        MailApplication app = getMailApp();
        if(app == null) {
            return null;
        }
        return app.getMailboxContext();
    }

    @Nullable
    private MailApplication getMailApp() {
        // The cast fails with ClassCastException if the application object is not a
        // MailApplication.
        return (MailApplication) getApplicationContext();
    }
}
