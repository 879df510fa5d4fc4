/*
 * A single callback through which sign-in screens pass a Message to their host for handling.
 */
package unnamed;

import ru.pelraro.auth.Message;

/**
 * The sign-in screens' message bus: fragments hand their events to the hosting activity, which
 * passes them on to the current screen.
 */
public interface LoginActivityCallback {
    void onMessageHandle(Message message);
}
