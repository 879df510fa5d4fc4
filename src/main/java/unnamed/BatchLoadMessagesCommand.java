/*
 * Loads a batch of full messages in the background and then their avatar images. The constructor
 * queues one message fetch per id, in list order. As each fetch completes successfully,
 * onExecuteCommand queues an image-load command for that message, so images are requested only for
 * messages that actually loaded.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the list of full messages and images (sender avatar, recipient avatars)
 */
public class BatchLoadMessagesCommand extends PrefetchCommand {

    public BatchLoadMessagesCommand(Context aContext, MailboxContext account, List<String> messageIdList) {
        super(aContext, account);
        // Ids are not de-duplicated, so each occurrence gets its own fetch; an empty list queues
        // nothing.
        for (String messageId : messageIdList) {
            GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(messageId, getLogin());
            addCommand(new GetMailMessageCmd(mContext, getMailboxContext(), params, RequestInitiator.BACKGROUND));
        }
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof GetMailMessageCmd && ((GetMailMessageCmd) cmd).statusOK()) {
            // On success the command's result is an OK status wrapping the loaded content; a null
            // payload queues no image load.
            CommandStatus.OK okStatus = (CommandStatus.OK<MailMessageContent>) cmd.getResult();
            MailMessageContent mailMessage = (MailMessageContent) okStatus.getData();
            if (mailMessage != null) {
                addCommand(new MessageImagesLoadCommand(getContext(), new MessageImagesLoadCommand.ImagesParams(getLogin(), mailMessage)));
            }
        }
        return result;
    }
}
