/*
 * Sends share invitations by SMS instead of mail. It reuses ShareMailCommand and its Params
 * unchanged, and only swaps in a request whose URL path points at the SMS endpoint.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Has the server send an invitation by an SMS to the chosen contacts' phone numbers,
 * their connect data, in the message type the share screen was started with.
 */
@LogConfig(logLevel = Level.D, logTag = "ShareSmsCommand")
public class ShareSmsCommand extends ShareMailCommand {

    public ShareSmsCommand(Context context, Params params) {
        super(context, params, new SmsRequest(context, params));
    }

    /**
     * This UrlPath replaces the inherited mail path. It is the only difference from ShareRequest.
     */
    @UrlPath(segments = {"api", "v1", "share", "sms"})
    static class SmsRequest extends ShareRequest {

        SmsRequest(Context context, Params params) {
            super(context, params);
        }
    }
}
