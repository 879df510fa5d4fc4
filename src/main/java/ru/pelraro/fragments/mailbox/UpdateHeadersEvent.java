/*
 * Background event that loads cached headers for a container, up to a limit, and counts the
 * container through a refresh. onAccess tells the listener a load has begun. access then reports
 * the count, then the headers, then sets them as adapter items, then marks the event complete. If
 * the event is cancelled while its fragment is attached and no folder access is pending, it
 * restarts into ClearTaskActivity. The nested interfaces define the listener callbacks.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.HeadersEventSource;

@LogConfig(logLevel = Level.D, logTag = "UpdateHeadersEvent")
public class UpdateHeadersEvent<T extends MailItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, UpdateHeadersEvent.HeadersListener<T>> {
    private static final long serialVersionUID = -7807093489994218765L;
    /**
     * The maximum number of headers read from the cache.
     */
    private final int mLimit;

    public UpdateHeadersEvent(HeadersEventSource<HeadersListener<T>> fragment, EntityManagerFactory<T, ID> factory, ID id, int limit) {
        super(fragment, factory, id);
        mLimit = limit;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        List<T> mailHeaders = getMailHeaders(holder);
        // The listener receives the count before the headers.
        getReceiverOrThrow().onCountLoaded(countHeaders(holder));
        getReceiverOrThrow().onHeadersLoaded(mailHeaders);
        getReceiverOrThrow().getAdapter().setItems(mailHeaders);
        onEventComplete();
    }

    protected List<T> getMailHeaders(AccessCallBackHolder holder) throws AccessibilityException {
        // Reads the container's cached headers, skipping the folder resolve check for the inbox
        // folder id, capped at mLimit.
        return getFactory().create(getDataManager()).getFromCache(getContainerId()).withAccessCallBack(holder).withoutFolderResolveCheck(MailBoxFolder.FOLDER_ID_INBOX).limit(mLimit).load();
    }

    @Override
    public void onAccess() {
        // Does nothing if the receiver is gone.
        final HeadersListener<T> receiver = getReceiver();
        if (receiver != null) {
            receiver.onLoadStarted();
        }
    }

    private long countHeaders(AccessCallBackHolder holder) throws AccessibilityException {
        // The count comes from a refresh of the container, not from the cache read.
        return getFactory().create(getDataManager()).refresh(getContainerId()).withAccessCallBack(holder).countOf();
    }

    @Override
    public boolean onCancelled() {
        HeadersEventSource<?> fragment = getFragment();
        if (fragment != null && fragment.isAdded()) {
            BaseMailActivity activity = (BaseMailActivity) fragment.getActivity();
            // Only when no folder access is pending does it start ClearTaskActivity in a new task
            // that clears the old one, then finish this activity. It returns false in every case.
            if (!activity.hasPendingFolderAccess()) {
                Intent intent = new Intent(activity, ClearTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }
        return false;
    }

    /**
     * Adds a load-start callback on top of UpdateListener.
     */
    public interface HeadersListener<T extends MailItem<?>> extends UpdateListener<T> {
        void onLoadStarted();
    }

    /**
     * Told the headers and their number after a load.
     */
    public interface UpdateListener<T extends MailItem<?>> extends HeadersHost<T> {
        void onHeadersLoaded(List<T> headers);

        void onCountLoaded(long countOf);
    }

    /**
     * Told the headers and their number after a page more was loaded.
     */
    public interface HeadersLoadedListener<T extends MailItem<?>> extends UpdateListener<T> {
    }
}
