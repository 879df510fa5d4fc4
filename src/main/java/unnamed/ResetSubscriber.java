/*
 * Subscribers implement onEvent; getEventType returns the b class, naming the event type the
 * subscriber takes.
 */
package unnamed;

import com.facebook.ads.internal.view.d.a.b;

/**
 * Subscribed to a video player's event bus; told of each reset event.
 */
public abstract class ResetSubscriber {
    public abstract void onEvent(b event);

    public Class<b> getEventType() {
        return b.class;
    }
}
