package unnamed;

import android.content.Context;

import java.util.ArrayList;

import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * Адаптер списка писем, обновляющий хедеры при изменении ресурсов
 * */

public abstract class DataMessagesAdapter<V extends MailItem<?>, T extends ViewHolder> extends BaseMailMessagesAdapter<V, T> {

    /**
     * Obtained once from the context in the constructor and shared by every observer registration.
     */
    private final CommonDataManager dataManager;//менеджер управления данными
    private final ResourceChangeObserver resourceObserver;//для записи изменений ресурсов
    private final HeadersController itemSource;//для работы с хэдерами сообщений

    public DataMessagesAdapter(Context context, ProgressListener listener, HeadersController itemSource) {
        super(context, listener);
        dataManager = CommonDataManager.from(context);
        // Built before itemSource is stored, so createObserver must use its argument, not the
        // field, which is still null at this point.
        resourceObserver = createObserver(itemSource);
        this.itemSource = itemSource;
    }

    public CommonDataManager getDataManager() {
        return dataManager;
    }

    /**
     * Pair with registerObserver; the same observer instance must be unregistered as was registered.
     */
    public void unregisterObserver() {
        // Снимем наблюдателя
        dataManager.unregisterObserver(resourceObserver);
    }

    /**
     * Registers the observer built in the constructor; calling this twice without unregisterObserver
     * in between registers it twice.
     */
    public void registerObserver() {
        // Начнем слушать изменения
        dataManager.registerObserver(resourceObserver);
    }

    protected abstract ResourceChangeObserver createObserver(HeadersController itemSource);

    /**
     * Keeps headers in sync with data-manager resource events for the given folders.
     */
    class ResourceChangeObserver extends ResourceObserver {

        private HeadersController source;
        ResourceChangeObserver(HeadersController source, String... folders) {
            super(folders);
            this.source = source;
        }

        @Override
        @UseCaseAnalytics
        //Когда ресурсы изменились
        public void onChanged() {
            super.onChanged();
            source.updateHeaders();
            Context context = DataMessagesAdapter.this.getContext();
            // The use case is logged with an empty parameter string.
            String parameters = String.valueOf("");
            // A DetachedContext gets no analytics event.
            if(!(context instanceof DetachedContext)) {
                AnalyticsLoggerProvider.getAnalyticsLogger(context)
                        .logUseCase(MailListUseCase.RESOURCEOBSERV_ONCHANGED, parameters);
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            //Обновим хедеры
            source.updateHeaders();
            // Unlike onChanged, invalidation also redraws the list after headers are refreshed.
            DataMessagesAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onCleanedUp() {
            // A fresh empty list is passed rather than null, so the adapter keeps a valid item
            // list after cleanup.
            DataMessagesAdapter.this.setItems(new ArrayList<V>());
        }
    }


}
