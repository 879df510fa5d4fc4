/*
 * Caches mail threads keyed by their integer generated id, with a linear lookup by string thread
 * id across all cached items. An update re-inserts the item under its generated id after the base
 * update, and change notifications are suppressed.
 */
package ru.pelraro.mailbox.content.cache;

import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;

public class ThreadsCache extends BufferedCacheImpl<MailThread, Integer> {

    public ThreadsCache(MailboxContext context, ResourceObservable observable) {
        super(context, observable);
    }

    public MailThread get(String threadId) {
        for (MailThread thread : getItems().values()) {
            if (thread.getId().equals(threadId)) {
                return thread;
            }
        }
        return null;
    }

    @Override
    protected void updateInternal(MailThread item) {
        super.updateInternal(item);
        // Removing before putting replaces any entry already under that id.
        removeInternal(item.getGeneratedId());
        putInternal(item.getGeneratedId(), item);
    }

    @Override
    protected void notifyChanged() {
        //nothing
    }
}
