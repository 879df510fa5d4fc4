/*
 * Performs the HTTP posts requested by SendHttpHandler. As an IntentService it handles queued
 * intents one at a time on a worker thread. Each intent with the send action and a non-empty URL
 * and text becomes one POST. Any I/O failure drops that record without a retry.
 */
package ru.pelraro.util.log.logger.httplog;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class SendHttpLogService extends IntentService {
    public final static String ACTION_SEND_LOG_RECORD = "ru.pelraro.util.log.logger.httplog.SendHttpLogService.ACTION_SEND_LOG_RECORD";

    public final static String BASE_URL_EXTRA = "ru.pelraro.util.log.logger.httplog.SendHttpLogService.BASE_URL_EXTRA";

    public final static String LOG_STRING_EXTRA = "ru.pelraro.util.log.logger.httplog.SendHttpLogService.LOG_STRING_EXTRA";


    /**
     * The no-argument constructor is the one Android uses to create the service; the name labels
     * its worker thread.
     */
    public SendHttpLogService() {
        this("SendHttpLogService");
    }

    public SendHttpLogService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_SEND_LOG_RECORD.equals(action)) {
            String url = intent.getStringExtra(BASE_URL_EXTRA);
            String logData = intent.getStringExtra(LOG_STRING_EXTRA);
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(logData)) {
                try {
                    sendData(url, logData);
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    private void sendData(String url, String data) throws IOException {
        URL baseUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) baseUrl.openConnection();
        if (conn != null) {
            try {
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // A half-second connect timeout keeps an unreachable host from holding the queue
                // long at the connect stage.
                conn.setConnectTimeout(500);
                conn.connect();

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), Charset.defaultCharset());
                writer.write(data);
                writer.flush();
                writer.close();

                // Reading the status code completes the exchange; its value is not checked.
                conn.getResponseCode();
            } finally {
                conn.disconnect();
            }
        }
    }
}
