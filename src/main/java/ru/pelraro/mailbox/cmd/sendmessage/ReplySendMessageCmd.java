/*
 * Sends a reply and marks the source message through SetReplyFlag, keyed by the sending-mode
 * message id and the profile login. Its attachment command lists the server file ids held by the
 * attachments editor. doSend takes the attachment path only when inline attaches exist; when there
 * are regular attachments alone, it calls the parent doSend.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.AttachmentsCmds;
import unnamed.BaseSendMessageCmd;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

public class ReplySendMessageCmd extends BaseSendMessageCmd {

    public ReplySendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, mailboxContext, sendMailParameters);
    }

    @Override
    protected CommandStatusUtils<FilterKey<String>, MailMessage, String> createFlagCommand(SendMailParameters sendMailParameters) {
        FilterKey<String> flagKey = buildFlagParams(sendMailParameters);
        return new SetReplyFlag(mContext, flagKey);
    }

    @NonNull
    private FilterKey<String> buildFlagParams(SendMailParameters sendMailParameters) {
        return new FilterKey<>(sendMailParameters.getSendingModeMessageId(), getMailboxContext().getProfile().getLogin());
    }

    /**
     * Anonymous subclass whose getAttaches returns the server file ids from the attachments editor
     * of the current parameters.
     */
    @Override
    protected CommandResult createAttachesCommand() {
        return new AttachmentsCmds.Base(mContext, getMailboxContext()) {
            @Override
            protected List<String> getAttaches() {
                return mParams.getAttachmentsEditor().getServerFileIds();
            }
        };
    }

    @Override
    protected void doSend() {
        // Example: two regular attachments and no inline ones call super.doSend, while one inline
        // attach calls sendWithAttaches.
        if (mParams.hasInlineAttaches()) {
            sendWithAttaches();
        } else {
            super.doSend();
        }
    }

    /**
     * Supplies is_replied as the message flag column and is_reply as the thread flag column for
     * the inherited local update.
     */
    public static class SetReplyFlag extends UpdateMailMessageLocal {

        public SetReplyFlag(Context context, final FilterKey<String> flagKey) {
            super(context, flagKey);
        }

        @Override
        String getMessageFlagColumn() {
            return "is_replied";
        }

        @Override
        String getThreadFlagColumn() {
            return "is_reply";
        }
    }
}
