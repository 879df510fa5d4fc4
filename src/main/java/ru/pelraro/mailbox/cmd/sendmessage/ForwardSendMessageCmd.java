/*
 * Sends a forwarded message and, through createFlagCommand, builds a local update that marks the
 * source message. The flag key pairs the sending-mode message id with the current profile login,
 * and SetForwardFlag names the message and thread columns to set. doSend takes the attachment path
 * whenever there are regular or inline attachments.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.BaseSendMessageCmd;
import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

public class ForwardSendMessageCmd extends BaseSendMessageCmd {

    public ForwardSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, mailboxContext, sendMailParameters);
    }

    @Override
    protected CommandStatusUtils<FilterKey<String>, MailMessage, String> createFlagCommand(SendMailParameters sendMailParameters) {
        FilterKey<String> flagKey = buildFlagParams(sendMailParameters);
        return new SetForwardFlag(mContext, flagKey);
    }

    @NonNull
    private FilterKey<String> buildFlagParams(SendMailParameters sendMailParameters) {
        return new FilterKey<>(sendMailParameters.getSendingModeMessageId(), getMailboxContext().getProfile().getLogin());
    }

    @Override
    protected void doSend() {
        // Example: with no attachments and no inline attaches, the parent send is used; a single
        // inline image on its own switches to sendWithAttaches.
        if (!mParams.getAttachmentsEditor().hasAttachments() && !mParams.hasInlineAttaches()) {
            super.doSend();
        } else {
            sendWithAttaches();
        }
    }

    /**
     * Supplies is_forwarded as the message flag column and is_forward as the thread flag column
     * for the inherited local update.
     */
    public static class SetForwardFlag extends UpdateMailMessageLocal {

        public SetForwardFlag(Context context, FilterKey<String> flagKey) {
            super(context, flagKey);
        }

        @Override
        String getMessageFlagColumn() {
            return "is_forwarded";
        }

        @Override
        String getThreadFlagColumn() {
            return "is_forward";
        }
    }
}
