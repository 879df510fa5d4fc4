/*
 * Holds the three GET params of a configuration-bundle request and gives them value equality, so
 * two requests for the same slot, version and language compare equal.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * What the configuration bundle is asked for with: the slot it is kept under, the app's version
 * and the device's language.
 */
public class RbParams {

    @Param(method = HttpMethod.GET, name = "slot")
    private final String mSlotId;

    @Param(method = HttpMethod.GET, name = "app_version")
    private final String mAppVersion;

    @Param(method = HttpMethod.GET, name = "lang")
    private final String mLanguage;

    public RbParams(String slotId, String appVersion, String language) {
        mSlotId = slotId;
        mAppVersion = appVersion;
        mLanguage = language;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RbParams)) {
            return false;
        }
        RbParams that = (RbParams) o;
        // String.valueOf turns null into "null". A null field therefore equals another null field,
        // and also a field that holds the text "null".
        return String.valueOf(mSlotId).equals(String.valueOf(that.mSlotId))
                && String.valueOf(mAppVersion).equals(String.valueOf(that.mAppVersion))
                && String.valueOf(mLanguage).equals(String.valueOf(that.mLanguage));
    }

    @Override
    public int hashCode() {
        // Equal params give the same concatenated string, so the hash stays consistent with
        // equals. For example, slot a, version 1 and language en hash as "a1en".
        return (String.valueOf(mSlotId) + mAppVersion + mLanguage).hashCode();
    }
}
