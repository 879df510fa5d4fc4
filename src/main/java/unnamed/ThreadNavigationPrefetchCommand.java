/*
 * Starts from the stored content of the selected message, then fetches its next and previous
 * thread neighbours in the background, then their avatars. Each step is queued from
 * onExecuteCommand after the earlier one succeeds. The content select yields the neighbour ids,
 * and each successful message fetch queues an image load for that message.
 */
package unnamed;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the list of full messages and images (sender avatar, recipient avatars) that are before and after the selected
 * message in thread
 */
public class ThreadNavigationPrefetchCommand extends PrefetchCommand {

    /**
     * Held for the neighbour fetches that loadMessage queues later.
     */
    private final Context context;

    public ThreadNavigationPrefetchCommand(Context applicationContext, MailboxContext mailContext, String selectedMessageId) {
        super(applicationContext, mailContext);
        this.context = applicationContext;
        String login = getMailboxContext().getProfile().getLogin();
        addCommand(new SelectMailContent(applicationContext, new SelectMailContent.Params(selectedMessageId, login)));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof SelectMailContent && result != null) {
            MailMessageContent mailMessage = ((AsyncDbHandler.CommonResponse<MailMessageContent, ?>) result).getItem();
            if (mailMessage != null) {
                // A neighbour id that is null or "0" is skipped. The next neighbour is queued
                // before the previous one, so when both are present two fetches are queued in that
                // order.
                if (mailMessage.getNextMessageId() != null && !mailMessage.getNextMessageId().equals("0")) {
                    loadMessage(mailMessage.getNextMessageId());
                }
                if (mailMessage.getPrevMessageId() != null && !mailMessage.getPrevMessageId().equals("0")) {
                    loadMessage(mailMessage.getPrevMessageId());
                }
            }
        } else if (cmd instanceof GetMailMessageCmd && ((GetMailMessageCmd) cmd).statusOK()) {
            CommandStatus.OK okStatus = (CommandStatus.OK<MailMessageContent>) cmd.getResult();
            MailMessageContent mailMessage = (MailMessageContent) okStatus.getData();
            // A null payload skips the image load.
            if (mailMessage != null) {
                addCommand(new MessageImagesLoadCommand(getContext(), new MessageImagesLoadCommand.ImagesParams(getLogin(), mailMessage)));
            }
        }
        return result;
    }

    private void loadMessage(String messageId) {
        // Neighbours are fetched under the login of the mailbox context's profile.
        GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(messageId, getMailboxContext().getProfile().getLogin());
        addCommand(new GetMailMessageCmd(context, getMailboxContext(), params, RequestInitiator.BACKGROUND));
    }
}
