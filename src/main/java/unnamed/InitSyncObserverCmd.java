/*
 * Loads push filters from the database on the SYNC pool and hands the resulting accessor to the
 * filter registry and the filter listener holder. On success both receive the same accessor taken
 * from the response. On failure only the registry gets a new empty FilterAccessor, and the
 * listener holder is left unchanged.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "SYNC")
@LogConfig(logLevel = Level.D, logTag = "InitSyncObserverCmd")
public class InitSyncObserverCmd extends Command<Object, Object> {

    private final PushFilterRegistry filterRegistry;
    private final FilterListenerManager.FilterAccessorHolder filterListener;

    public InitSyncObserverCmd(Context context, PushFilterRegistry filterRegistry, FilterListenerManager.FilterAccessorHolder filterListener) {
        this.filterRegistry = filterRegistry;
        this.filterListener = filterListener;
        addCommand(new LoadFiltersDbCommand(context));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFiltersDbCommand) {
            onFiltersLoaded((AsyncDbHandler.CommonResponse<PushFilterEntity, Integer>) result);
        }
        return result;
    }


    protected void onFiltersLoaded(AsyncDbHandler.CommonResponse<PushFilterEntity, Integer> response) {
        if (CommandStatusUtils.statusOK(response)) {
            // The response's obj is cast to FilterAccessor. The same instance goes to both the
            // listener and the registry, so both read identical filters.
            final FilterAccessor accessor = (FilterAccessor) response.getObj();
            filterListener.setAccessor(accessor);
            filterRegistry.setFilterAccessor(accessor);
        } else {
            // The registry is still given an accessor on failure, although a newly constructed one
            // rather than loaded filters.
            filterRegistry.setFilterAccessor(new FilterAccessor());
        }
    }
}
