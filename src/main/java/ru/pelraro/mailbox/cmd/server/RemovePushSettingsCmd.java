/*
 * Posts the push unregistration for an account's device. Params carries the caller's device id as
 * the POST field "device_id", next to a static constant annotated as "application". The class adds
 * no handling of its own; TextReplyCommand sends the request and reads the reply.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Stops push notifications of an account on this device.
 */
@LogConfig(logLevel = Level.D, logTag = "RemovePushSettingsCmd")
@UrlPath(segments = {"api", "v1", "push", "unregister"})
public class RemovePushSettingsCmd extends TextReplyCommand<RemovePushSettingsCmd.Params> {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "application")
        private static final String APPLICATION = "mail";

        @Param(method = HttpMethod.POST, name = "device_id")
        private final String mDeviceId;

        public Params(MailboxContext mailboxContext, String deviceId) {
            super(mailboxContext);
            mDeviceId = deviceId;
        }
    }

    public RemovePushSettingsCmd(Context context, Params params) {
        super(context, params);
    }
}
