/*
 * Maps URIs to content-type strings through a UriMapper and notifies each registered
 * ResourceObserver whose type set shares at least one of those types. The change, invalidation and
 * cleanup notifications follow the same path and differ only in the callback they invoke.
 * setUriMapper must be called before any notify method that receives URIs, or getType dereferences
 * a null mapper.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ResourceObservable")
public abstract class ResourceObservable extends CopyOnWriteObservable<ResourceObserver> {

    private UriMapper mUriMapper;

    public void notifyResourceChanged(Uri... uri) {
        changedUri(getTypes(uri));
    }

    @NonNull
    private Set<String> getTypes(Uri[] uri) {
        // Two URIs with the same content type collapse to one entry, and the insertion order
        // follows the order of the arguments.
        Set<String> types = new LinkedHashSet<>();
        for (Uri one : uri) {
            types.add(getType(one));
        }
        return types;
    }

    public void notifyResourceInvalidated(Uri... uri) {
        invalidatedUri(getTypes(uri));
    }

    public void notifyCleanedUp(Uri... uri) {
        cleanedUpUri(getTypes(uri));
    }

    protected String getType(Uri uri) {
        return mUriMapper.getContentType(uri);
    }

    public void changedUri(Set<String> types) {
        for (ResourceObserver observer : getObservers()) {
            // Any overlap is enough: an observer with types {a, b} is notified for the changed
            // types {b, c}. Each observer is notified at most once per call.
            if (CollectionUtils.containsAny(observer.getObserverTypes(), types)) {
                observer.onChanged();
            }
        }
    }

    public void invalidatedUri(Set<String> types) {
        for (ResourceObserver observer : getObservers()) {
            if (CollectionUtils.containsAny(observer.getObserverTypes(), types)) {
                observer.onInvalidated();
            }
        }
    }

    public void cleanedUpUri(Set<String> types) {
        for (ResourceObserver observer : getObservers()) {
            if (CollectionUtils.containsAny(observer.getObserverTypes(), types)) {
                observer.onCleanedUp();
            }
        }
    }

    /**
     * Must be set before any notify method that receives URIs, because getType calls the mapper
     * directly.
     */
    public void setUriMapper(UriMapper uriMapper) {
        this.mUriMapper = uriMapper;
    }
}
