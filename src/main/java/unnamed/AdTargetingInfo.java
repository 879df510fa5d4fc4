/*
 * Gives the location used by full-screen ad events, read from the interstitial, and records when
 * there was no interstitial to read it from.
 */
package unnamed;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Gives the location field of the full-screen ad events; an event without an interstitial to
 * tell the location of is not logged.
 */
public class AdTargetingInfo {

    private boolean mMock;

    public Advertising.Location getLocation(Interstitial interstitial) {
        if (interstitial == null) {
            // Stays true for the rest of this object's life once a null interstitial is seen, even
            // if later calls get one.
            mMock = true;
            return null;
        }
        return interstitial.getLocation();
    }

    public boolean isMock() {
        return mMock;
    }
}
