/*
 * Base class for listeners registered with ResourceObservable: the strings passed to the
 * constructor become the content types it matches, and all three callbacks do nothing unless a
 * subclass overrides them.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.HashSet;
import java.util.Set;

public abstract class ResourceObserver {

    /**
     * Duplicate type strings collapse into one entry, and getObserverTypes returns this same set
     * rather than a copy.
     */
    private final Set<String> mTypes = new HashSet<>();

    public ResourceObserver(String... scheme) {
        for (String uri : scheme) {
            mTypes.add(uri);
        }
    }

    public Set<String> getObserverTypes() {
        return mTypes;
    }

    public void onChanged() {
    }

    public void onInvalidated() {
    }

    public void onCleanedUp() {
    }

}
