/*
 * Base for commands that apply one operation to many items. processInChunks splits arrays longer
 * than 100 into blocks of at most 100, and executeChunk queues one command per block built by
 * createCommand. The listener from createListener drops every remaining queued command when a
 * sub-command fails, except for auth, bad-session and bad-request failures.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MassOperationCmd", logLevel = Level.V)
public abstract class MassOperationCommand<CHUNK_ITEM, T extends CommandResult<?, ? extends CommandStatus<?>>>
        extends StatusHandlingCommand {

    protected MassOperationCommand(Context context, MailboxContext mContext, boolean isNewMail) {
        super(context, mContext, isNewMail);
    }

    /**
     * An empty array queues nothing; 1 to 100 items go out as a single chunk.
     */
    protected void processInChunks(CHUNK_ITEM[] items) {
        if (needsChunking(items)) {
            List<CHUNK_ITEM[]> chunks = splitIntoChunks(items);
            for (CHUNK_ITEM[] chunk : chunks) {
                executeChunk(chunk);
            }
        } else if (items.length > 0) {
            executeChunk(items);
        }
    }

    protected void executeChunk(CHUNK_ITEM... chunk) {
        addCommand(createCommand(chunk));
    }

    private boolean needsChunking(CHUNK_ITEM[] items) {
        return items.length > 100;
    }

    private List<CHUNK_ITEM[]> splitIntoChunks(CHUNK_ITEM[] items) {
        // Ceiling division: 250 items give 2 + 1 = 3 blocks, and 200 items give exactly 2.
        int blocksCount = (items.length / 100) + (items.length % 100 == 0 ? 0 : 1);
        int i;
        List<CHUNK_ITEM[]> result = new ArrayList<>(blocksCount);
        for (i = 0; i < blocksCount - 1; i++) {
            result.add(copyRange(items, i * 100, (i + 1) * 100));
        }
        // The last block takes the remainder: for 250 items the blocks are [0,100), [100,200) and
        // [200,250).
        result.add(copyRange(items, i * 100, items.length));
        return result;
    }

    private CHUNK_ITEM[] copyRange(CHUNK_ITEM[] items, int from, int to) {
        return Arrays.copyOfRange(items, from, to);
    }

    protected abstract T createCommand(CHUNK_ITEM... chunk);

    @Override
    public StatusListener createListener() {
        return new StatusListener() {
            @Override
            public void handleStatus(CommandStatus<?> status, BaseMailboxCommand commandWithResults) {
                // A failure other than auth, bad session or HTTP bad request removes all remaining
                // commands; those three let the rest run.
                if (isNotOk(status) && !isAuthFailure(status) && !isBadRequest(status)) {
                    commandWithResults.removeAllCommands();
                }
            }

            private boolean isNotOk(CommandStatus<?> status) {
                return !CommandStatusUtils.statusOK(status);
            }

            private boolean isBadRequest(CommandStatus<?> status) {
                return status instanceof CommandStatus.ERROR_WITH_STATUS_CODE &&
                        ((CommandStatus.ERROR_WITH_STATUS_CODE) status).getData().intValue() == BaseResponseProcessor.STATUS_BAD_REQUEST;
            }

            private boolean isAuthFailure(CommandStatus<?> status) {
                return status instanceof CommandStatus.NO_AUTH || status instanceof CommandStatus.BAD_SESSION;
            }
        };
    }
}
