/*
 * Base for access events that load mail headers for a HeadersEventSource. It stores the
 * entity-manager factory that subclasses use to build their loaders, and it resolves the source's
 * headers listener as the receiver. The source is held through FragmentAccessEvent, so it may be
 * gone by the time the event runs; getReceiver then yields null and getReceiverOrThrow fails.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailItem;

import unnamed.CompositeAdapter;
import unnamed.EndlessAdapter;
import unnamed.HeadersEventSource;

public abstract class HeadersEvent<T extends MailItem<?>, ID extends Serializable, V extends HeadersEvent.HeadersHost<T>> extends FragmentAccessEvent<HeadersEventSource<V>> {
    private static final long serialVersionUID = 6553344752490141205L;
    private EntityManagerFactory<T, ID> mModelFactory;

    protected HeadersEvent(HeadersEventSource<V> headersListenerHost, EntityManagerFactory<T, ID> factory) {
        super(headersListenerHost);
        mModelFactory = factory;
    }

    @NotNull
    EntityManagerFactory<T, ID> getFactory() {
        return mModelFactory;
    }

    @CheckForNull
    @Nullable
    public V getReceiver() {
        HeadersEventSource<V> source = getFragment();
        return source != null ? source.getHeadersListener() : null;
    }

    @NotNull
    public V getReceiverOrThrow() {
        HeadersEventSource<V> fragment = getFragment();
        if (fragment != null) {
            return fragment.getHeadersListener();
        } else {
            // The failure is built by createAccessNullPointerException with this method's name, so
            // the error shows where the source was missing.
            throw createAccessNullPointerException("getReceiverOrThrow()");
        }
    }

    /**
     * A receiver must provide both the adapter that holds the loaded headers and the endless
     * loader that drives paging.
     */
    public interface HeadersHost<T extends MailItem<?>> {
        @NotNull BaseMailMessagesAdapter<T, ?> getAdapter();

        @NotNull EndlessAdapter<? extends CompositeAdapter<?>> getLoader();
    }
}
