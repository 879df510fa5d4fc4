/*
 * Builds sync commands for mail loading and supplies push filters to them. The constructor
 * enqueues a database load of filters; its result is stored in a shared FilterAccessorHolder.
 * Builders made through withInitiator receive that same holder, so they see the filters once
 * loading finishes, even if they were created earlier.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.UiThread;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class FilterListenerManager extends SyncCommandBuilder implements OnFiltersLoadedListener.Subscriber {

    @NotNull
    private final FilterAccessorHolder filterHolder = new FilterAccessorHolder();

    @UiThread
    public FilterListenerManager(Context context) {
        super(context, RequestInitiator.STANDARD);
        CommandGroup group = CommandFactory.toGroup(new LoadFiltersDbCommand(context));
        // Loading is asynchronous; until onFiltersLoaded runs, the holder's accessor stays null.
        RequestArbitor.from(getContext()).enqueue(group, new OnFiltersLoadedListener(this));
    }

    @Override
    public void onFiltersLoaded(FilterAccessor filters) {
        filterHolder.setAccessor(filters);
    }

    @Override
    public void onFiltersLoadingFailed() {
    }

    @Override
    public SyncCommandBuilder withInitiator(RequestInitiator initiator) {
        return new ContentSyncCommandBuilder(getContext(), initiator, filterHolder);
    }

    @Override
    public StandardSyncMailItemsCommand createLoader(LoadMailsParams<Long> params) {
        prepareParams(params);
        return new StandardSyncMailItemsCommand(getContext(), params);
    }

    @Override
    public ExtendedSyncMailItemsCommand createMailboxLoader(MailboxContext profile) {
        final LoadMailsParams params = new LoadMailsParams(profile, profile.getFolderId(), 0, 0);
        prepareParams(params);
        return new ExtendedSyncMailItemsCommand(getContext(), profile);
    }

    /**
     * Here preparation changes nothing; both loader methods still call it before building a
     * command.
     */
    @Override
    public void prepareParams(LoadMailsParams params) {

    }

    FilterAccessorHolder getFilterHolder() {
        return filterHolder;
    }

    public static class FilterAccessorHolder {
        /**
         * Volatile so the accessor set on the load callback's thread is visible to command
         * builders on other threads.
         */
        private volatile FilterAccessor accessor;

        public FilterAccessor getAccessor() {
            return accessor;
        }

        public void setAccessor(FilterAccessor accessor) {
            this.accessor = accessor;
        }
    }
}
