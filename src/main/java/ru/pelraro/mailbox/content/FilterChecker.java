/*
 * Builds, once at construction, the set of folder ids for which notifications are off, and answers
 * membership queries against it. The set joins two sources: the item ids of folder push filters
 * that match the given login under the false flag, and five fixed system folders.
 */
package ru.pelraro.mailbox.content;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;

public class FilterChecker {

    private final Set<Long> mFoldersWithoutNotifications = new HashSet<Long>();

    public FilterChecker(final FilterAccessor filterAccessor, final String login) {
        // Keeps only FOLDER-type push filters that pass PushFilterByParams(login, false), then
        // maps each of them to its item id.
        mFoldersWithoutNotifications.addAll(
                CollectionUtils.collect(
                        ListUtils.select(
                                filterAccessor.get(PushFilter.Type.FOLDER),
                                new FilterAccessor.PushFilterByParams(login, false)
                        ),
                        FilterAccessor.CONVERTER_FILTERS_TO_ITEM_ID
                )
        );
        addDefaultFilteredFolders();
    }

    private void addDefaultFilteredFolders() {
        mFoldersWithoutNotifications.add(MailBoxFolder.FOLDER_ID_DRAFTS);
        mFoldersWithoutNotifications.add(MailBoxFolder.FOLDER_ID_SENT);
        mFoldersWithoutNotifications.add(MailBoxFolder.FOLDER_ID_SPAM);
    	mFoldersWithoutNotifications.add(MailBoxFolder.FOLDER_ID_TRASH);
        mFoldersWithoutNotifications.add(MailBoxFolder.FOLDER_ID_ARCHIVE);
    }

	public boolean isFolderWithoutNotification(long folderId) {
		// The long is boxed to Long, the set's element type, so ids compare by value.
		return mFoldersWithoutNotifications.contains(folderId);
	}
}
