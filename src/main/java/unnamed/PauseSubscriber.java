/*
 * Subclasses handle events in onEvent; getEventType reports j.class as the event type they
 * receive.
 */
package unnamed;

import com.facebook.ads.internal.view.d.a.j;

/**
 * Subscribed to a video player's event bus; told of each pause event.
 */
public abstract class PauseSubscriber {
    public abstract void onEvent(j event);

    public Class<j> getEventType() {
        return j.class;
    }
}
