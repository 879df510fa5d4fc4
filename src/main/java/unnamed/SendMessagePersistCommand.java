/*
 * Runs an attachment save and then a database insert of the send parameters, in the order they are
 * queued.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.InsertSendMessageParamsCmd;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Tries to save all attachments from sources to files and if it succeeds, inserts send message params into db.
 */
public class SendMessagePersistCommand extends Command<Object, Object> {

    public SendMessagePersistCommand(Context applicationContext, SendMessagePersistParamsImpl params) {
        addCommand(new SaveAttachmentsCommand(params.getAttachInfos(), applicationContext));
        addCommand(new InsertSendMessageParamsCmd(applicationContext, params));
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // A failed save clears the queue, so the insert never runs and no result is set.
        if (cmd instanceof SaveAttachmentsCommand && !ServerCommandBase.statusOK(result)) {
            removeAllCommands();
        } else if (cmd instanceof InsertSendMessageParamsCmd && CommandStatusUtils.statusOK(result)) {
            // Only a successful insert becomes this command's result.
            setResult(result);
        }
        return result;
    }
}
