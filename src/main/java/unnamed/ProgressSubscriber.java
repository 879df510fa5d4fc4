/*
 * Abstract event subscriber: subclasses implement onEvent, and getEventType always reports
 * n.class.
 */
package unnamed;

import com.facebook.ads.internal.view.d.a.n;

/**
 * Subscribed to a video player's event bus; told of each progress event.
 */
public abstract class ProgressSubscriber {
    public abstract void onEvent(n event);

    public Class<n> getEventType() {
        return n.class;
    }
}
