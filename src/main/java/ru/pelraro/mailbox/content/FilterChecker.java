package ru.pelraro.mailbox.content;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;

/**
 * Collects folder ids for which notifications are suppressed for one login.
 */
public class FilterChecker {

    private final Set<Long> mFoldersWithoutNotifications = new HashSet<Long>();

    public FilterChecker(final FilterAccessor filterAccessor, final String login) {
        // Keeps folder push filters matching this login with the flag false and stores their item
        // ids.
        mFoldersWithoutNotifications.addAll(
                CollectionUtils.collect(
                        ListUtils.select(
                                filterAccessor.get(PushFilter.Type.FOLDER),
                                new FilterAccessor.PushFilterByParams(login, false)
                        ),
                        FilterAccessor.CONVERTER_FILTERS_TO_ITEM_ID
                )
        );
        // The built-in folders are always added, whatever the push filters say.
        addDefaultFilteredFolders();
    }

    private void addDefaultFilteredFolders() {
        mFoldersWithoutNotifications.add(500001L);
        mFoldersWithoutNotifications.add(500000L);
        mFoldersWithoutNotifications.add(950L);
    	mFoldersWithoutNotifications.add(500002L);
        mFoldersWithoutNotifications.add(500009L);
    }

	public boolean isFolderWithoutNotification(long folderId) {
		return mFoldersWithoutNotifications.contains(folderId);
	}
}
