/*
 * Decides whether a list should keep loading more headers by comparing the container's item count
 * on the server with the count found in the local cache. The cache count is capped at the limit
 * given to the constructor, and both counts are taken inside access, which then sets the
 * receiver's loader flag and completes the event. When the event is cancelled, the receiver's
 * adapter state is cleared.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.HeadersEventSource;

@LogConfig(logLevel = Level.D, logTag = "CheckMoreEvent")
public class CheckMoreEvent<T extends MailItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, HeadersEvent.HeadersHost<T>> {

    private static final long serialVersionUID = 6304764817730283266L;
    /**
     * Upper bound passed to the cache count; the server count has no such limit.
     */
    private final int mLimit;

    public CheckMoreEvent(HeadersEventSource<HeadersEvent.HeadersHost<T>> receiver, EntityManagerFactory<T, ID> factory, ID containerId, int limit) {
        super(receiver, factory, containerId);
        mLimit = limit;
    }

    long getCountInCache(AccessCallBackHolder holder) throws AccessibilityException {
        // Counts cached items for the container with the pin check skipped and the limit applied.
        return ((EntityManager.EntityLoader) ((EntityManager.EntityLoader) getFactory().create(getDataManager()).getFromCache(getContainerId()).withAccessCallBack(holder)).withoutPinAccessCheck()).limit(mLimit).countOf();
    }

    long getCountOnServer(AccessCallBackHolder holder) throws AccessibilityException {
        // Counts through a refresh of the container with the pin, authorization and all-folders
        // checks skipped.
        return ((EntityManager.EntityLoader) ((EntityManager.EntityLoader) ((EntityManager.EntityLoader) ((EntityManager.EntityLoader) getFactory().create(getDataManager()).refresh(getContainerId()).withAccessCallBack(holder)).withoutPinAccessCheck()).withoutAuthorizedAccessCheck()).withoutAllFoldersAccessCheck()).countOf();
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        long count = getCountOnServer(holder);
        long inCache = getCountInCache(holder);
        // Loading stays on when the server has more items than the cache, or when the cache count
        // is -1; for example, 120 against 100 gives true, and 100 against 100 gives false.
        getReceiverOrThrow().getLoader().setLoading(count > inCache || inCache == -1);
        onEventComplete();
    }

    @Override
    public boolean onCancelled() {
        HeadersEvent.HeadersHost<T> headersHost = getReceiver();
        if (headersHost != null) {
            headersHost.getAdapter().clearState();
        }
        return false;
    }
}
