/*
 * Holds two serializable enums, the advertising types and the locations passed to AdsManager
 * trackers.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

public interface Advertising {
    public enum Type implements Serializable {
        BANNERS, INTERSTITIAL
    }

    public enum Location implements Serializable {
        FOLDER, THREAD, SPLASH, READ, SEND, MSG_BODY
    }

}
