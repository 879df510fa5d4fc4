/*
 * Answers a push by requesting the address the push itself carried, with the account's session.
 * The PongRequest is passed to TextReplyCommand as its HostProvider, so the host comes from the
 * push and not from the usual server. The reply text is the result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.PongRequest;

/**
 * Tells the push server that a push arrived: a request to the URL the push named (the
 * PongRequest host), with the account's session.
 */
@LogConfig(logLevel = Level.D, logTag = "SendPongCmd")
public class SendPongCmd extends TextReplyCommand<SendPongCmd.PongCommandParams> {

    /**
     * Only the inherited "email" param is sent, and no field of its own is added.
     */
    public static class PongCommandParams extends ServerCommandEmailParams {

        public PongCommandParams(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    public SendPongCmd(Context context, PongCommandParams params, PongRequest pongRequest) {
        super(context, params, pongRequest);
    }
}
