/*
 * Loads all stored tracking URLs, then queues one tracking command per URL in the same group.
 */
package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectAllTrackingUrlsCommand;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncAdvertisingCmd", logLevel = Level.D)
public class SyncAdvertisingCommand extends CommandGroup {

    private final Context context;

    public SyncAdvertisingCommand(Context context) {
        this.context = context;
        addCommand(createUrlsCommand(context));
    }

    /**
     * Called from the constructor, so an override runs before a subclass's own fields are set. Its
     * result is only expanded into tracking commands when it is a SelectAllTrackingUrlsCommand.
     */
    protected CommandResult createUrlsCommand(Context context) {
        return new SelectAllTrackingUrlsCommand(context, null);
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A null result, or a response with no list, queues no tracking commands.
        if (command instanceof SelectAllTrackingUrlsCommand && result != null) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            final List<AdvertisingUrl> urls = response.getList() == null ? Collections.<AdvertisingUrl>emptyList() : (List<AdvertisingUrl>) response.getList();
            for (AdvertisingUrl url : urls) {
                // Each URL gets its own command, added to this group while it runs.
                addCommand(new AdvertisingUrlTrackingCommand(context, url));
            }
        }
        return result;
    }
}
