/*
 * Reloads push filters through a PushFilterLoader whenever one of the watched content types
 * reports a change. The two factories differ only in scope: one watches group filters alone, the
 * other also watches item filters.
 */
package ru.pelraro.mailbox.content.pushfilters;

import ru.pelraro.mailbox.content.impl.ResourceObserver;

import unnamed.PushFilterLoader;

public class PushFilterChangedObserver extends ResourceObserver {

    private final PushFilterLoader mLoader;

    public PushFilterChangedObserver(PushFilterLoader loader, String... uris) {
        super(uris);
        mLoader = loader;
    }

    /**
     * Each change triggers a full reload rather than an update of the single changed row.
     */
    @Override
    public void onChanged() {
        mLoader.loadFilters();
    }

    public static PushFilterChangedObserver createGroupFiltersChangeObserver(PushFilterLoader loader) {
        return new PushFilterChangedObserver(loader, "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.push_filter_group", "vnd.android.cursor.item/vnd.tormail.mail.ru.content.push_filter_group");
    }

    public static PushFilterChangedObserver createFiltersChangeObserver(PushFilterLoader loader) {
        // Adds the item content types to the two group types, so a change to either kind reloads
        // the filters.
        return new PushFilterChangedObserver(loader, "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.push_filter_group", "vnd.android.cursor.item/vnd.tormail.mail.ru.content.push_filter_group", PushFilterEntity.CONTENT_TYPE, PushFilterEntity.CONTENT_ITEM_TYPE);
    }
}
