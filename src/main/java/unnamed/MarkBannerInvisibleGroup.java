/*
 * Marks the given advertising banners invisible through one MarkBannerInvisibleCommand and turns
 * the database count into a status. onExecuteCommand records the affected count, and onExecute
 * returns OK only when that count is above zero.
 */
package unnamed;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.MarkBannerInvisibleCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkBannerInvisibleCmd")
public class MarkBannerInvisibleGroup extends Command<Void, CommandStatus<?>> {

    /**
     * Stays 0 when the sub-command returns null, which makes onExecute report ERROR.
     */
    private int invisibleCount;

    public MarkBannerInvisibleGroup(Context context, AdvertisingBanner... banners) {
        addCommand(new MarkBannerInvisibleCommand(context, banners));
    }

    @Override
    protected CommandStatus<?> onExecute() {
        // The base run executes the sub-command, and onExecuteCommand fills invisibleCount before
        // the check below.
        super.onExecute();
        return invisibleCount > 0 ? new CommandStatus.OK<>() : new CommandStatus.ERROR<>();
    }

    @Nullable
    @CheckForNull
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T rc = super.onExecuteCommand(command);
        if (command instanceof MarkBannerInvisibleCommand && rc != null) {
            invisibleCount = ((AsyncDbHandler.CommonResponse) rc).getCount();
        }
        return rc;
    }
}
