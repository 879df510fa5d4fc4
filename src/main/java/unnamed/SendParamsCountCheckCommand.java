/*
 * Counts the valid stored send parameters and, when none remain, queues a command that clears the
 * remote attachments folder.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.GetValidSendMessageParamsCountCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachmentHelper;

public class SendParamsCountCheckCommand extends Command<Object, Object> {

    public SendParamsCountCheckCommand(Context context) {
        addCommand(new GetValidSendMessageParamsCountCmd(context));
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof GetValidSendMessageParamsCountCmd && CommandStatusUtils.statusOK(result)) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // Only a count of exactly zero triggers the cleanup; a positive count or a failed
            // query leaves the folder untouched.
            if (response.getCount() == 0) {
                // The cleanup reuses the context of the count command.
                addCommand(new ClearAttachmentsCommand(((GetValidSendMessageParamsCountCmd) cmd).getContext()));
            }
        }
        return result;
    }

    /**
     * The Context is this command's params; execution returns null after clearing.
     */
    static class ClearAttachmentsCommand extends CommandResult<Context, Void> {
        @Override
        protected Void onExecute() {
            return clearAttachments();
        }

        ClearAttachmentsCommand(Context context) {
            super(context);
        }

        protected Void clearAttachments() {
            AttachmentHelper.clearRemoteAttachmentsFolder(getParams(), "");
            return null;
        }
    }
}
