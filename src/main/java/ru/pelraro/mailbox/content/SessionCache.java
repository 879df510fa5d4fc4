/*
 * Caches sessions by cookie string on top of SimpleCacheImpl and tells observers after every
 * change. put reports a change to that cookie's session URI, remove reports an invalidation of it,
 * and clear invalidates the account's whole session URI. Each method updates the cache through
 * super before sending its notice.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

public class SessionCache extends SimpleCacheImpl<Session, String>{

        public SessionCache(MailboxContext context, ResourceObservable resourceObservable) {
            super(context, resourceObservable);
        }

        @Override
        public void put(final String key, Session session) {
            super.put(key, session);
            // key is declared final so that the anonymous UriBuilder can capture it.
            notifyResourceChanged(new UriBuilder() {
                @Override
                public Uri getUri() {
                    return Session.getContentUri("iii", key);
                }
            });
        }

        @Override
        public void remove(final String key) {
            super.remove(key);
            // Removal is reported as an invalidation, not a change, unlike put.
            notifyResourceInvalidated(new UriBuilder() {
                @Override
                public Uri getUri() {
                    return Session.getContentUri("iii", key);
                }
            });
        }

        @Override
        public void clear() {
            super.clear();
            // Invalidates the URI without a cookie segment, covering every session under that path
            // at once.
            notifyResourceInvalidated(new UriBuilder() {
                @Override
                public Uri getUri() {
                    return Session.getContentUri("iii");
                }
            });
        }
    }
