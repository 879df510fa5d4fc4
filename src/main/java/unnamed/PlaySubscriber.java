/*
 * Abstract event subscriber: subclasses implement onEvent, and getEventType always reports
 * h.class.
 */
package unnamed;

import com.facebook.ads.internal.view.d.a.h;

/**
 * Subscribed to a video player's event bus; told of each play event.
 */
public abstract class PlaySubscriber {
    public abstract void onEvent(h event);

    public Class<h> getEventType() {
        return h.class;
    }
}
