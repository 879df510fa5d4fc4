/*
 * Caches MailboxProfile objects by string key and notifies observers through content URIs on every
 * change. put signals a change for that key's URI. remove and clear signal invalidation of the
 * key's URI or of the whole profile URI.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

public class AccountCache extends SimpleCacheImpl<MailboxProfile, String> {

    public AccountCache(ResourceObservable resourceObservable) {
        super(null, resourceObservable);
    }

    @Override
    public void put(String key, MailboxProfile value) {
        super.put(key, value);
        notifyResourceChanged(MailboxProfile.getContentUri(key));
    }

    @Override
    public void remove(String key) {
        super.remove(key);
        notifyResourceInvalidated(MailboxProfile.getContentUri(key));
    }

    @Override
    public void clear() {
        super.clear();
        notifyResourceInvalidated(MailboxProfile.getContentUri());
    }

    /**
     * Removing through super skips the invalidation notice, so an update emits only the change
     * notice from put.
     */
    @Override
    public void update(MailboxProfile value) {
        super.remove(value.getId());
        put(value.getId(), value);
    }

    /**
     * Returns a new list sorted by MailboxProfile's natural ordering; changing the list does not
     * touch the cache.
     */
    public List<MailboxProfile> getAll() {
        Collection<MailboxProfile> values = getItems().values();
        List<MailboxProfile> sortedValues = new ArrayList<MailboxProfile>(values);
        Collections.sort(sortedValues);
        return sortedValues;
    }
}
