/*
 * Keeps Filter objects in a simple keyed cache and turns every write into a notification on the
 * filter content URI so observers can refresh. Writes go through put, remove and clear, each
 * updating the base cache first and then notifying. Reads go through getAll, which hands a
 * FilterSelector to the base cache's getElements. The account name set through setAccountName is
 * shared state that every later getAll call reads.
 */
package ru.pelraro.mailbox.content.cache;

import android.net.Uri;

import java.util.List;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.mailbox.content.impl.UriMapper;

public class FiltersCache extends SimpleCacheImpl<Filter, Integer> {

    /**
     * Null means getAll does not narrow the result by account.
     */
    private String mAccountName;

    public FiltersCache(MailboxContext context, ResourceObservable observable) {
        super(context, observable);
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    @Override
    public void put(Integer key, Filter element) {
        super.put(key, element);
        // A put is reported as a change, while remove and clear send an invalidation instead. The
        // URI is built from the current profile's login.
        notifyResourceChanged(new UriBuilder() {

            @Override
            public Uri getUri() {
                return UriMapper.getFilterContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void remove(Integer key) {
        super.remove(key);
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFilterContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                // No login is passed here, so one invalidation covers the filter URI for every
                // account.
                return UriMapper.getFilterContentUri();
            }
        });
    }

    public List<Filter> getAll() {
        return getElements(new FilterSelector(getContext(), mAccountName));
    }

    final static class FilterSelector implements SelectCondition<Filter> {

        final MailboxContext mContext;
        private final String mAccountName;

        public FilterSelector(MailboxContext context, String accountName) {
            mContext = context;
            mAccountName = accountName;
        }

        @Override
        public boolean suits(Filter element) {
            MailboxProfile profile = mContext.getProfile();
            // With no profile, nothing matches. Otherwise a null account name accepts every
            // filter, and "Work" matches "work" because the comparison ignores case.
            return profile != null && (mAccountName == null ? true : element.getAccountName().equalsIgnoreCase(mAccountName));
        }
    }
}
