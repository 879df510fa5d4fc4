/*
 * Hands a PushFilterChangedObserver a PushFilterLoader built from the manager's context and the
 * manager itself, plus four content types. These are the group directory and item types, given as
 * literals, and the directory and item types that PushFilterEntity declares.
 */
package unnamed;

import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

/**
 * Reloads the filters of the sync command builder whenever push filter groups or items change in
 * the data manager.
 */
public class DataChangeObserver extends PushFilterChangedObserver {

    public DataChangeObserver(FilterListenerManager filterListenerManager) {
        super(new PushFilterLoader(filterListenerManager.getContext(), filterListenerManager),
                "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.push_filter_group",
                "vnd.android.cursor.item/vnd.tormail.mail.ru.content.push_filter_group",
                PushFilterEntity.CONTENT_TYPE, PushFilterEntity.CONTENT_ITEM_TYPE);
    }
}
