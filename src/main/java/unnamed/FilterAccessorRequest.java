package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;

/**
 * Loads the push filters for a load that started before they were known: the holder keeps them
 * for later loads and the waiting callback starts filtering with them.
 */
public class FilterAccessorRequest extends Command<Void, Object> {

    private final FilteredLoadCallback mCallback;
    private final FilterListenerManager.FilterAccessorHolder mHolder;

    public FilterAccessorRequest(Context context, FilteredLoadCallback callback,
                                 FilterListenerManager.FilterAccessorHolder holder) {
        mCallback = callback;
        mHolder = holder;
        addCommand(new LoadFiltersDbCommand(context));
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof LoadFiltersDbCommand && CommandStatusUtils.statusOK(result)) {
            FilterAccessor accessor = (FilterAccessor) ((AsyncDbHandler.CommonResponse<?, ?>) result).getObj();
            if (accessor != null) {
                mHolder.setAccessor(accessor);
                mCallback.applyFilter(accessor);
            }
        }
        return result;
    }
}
