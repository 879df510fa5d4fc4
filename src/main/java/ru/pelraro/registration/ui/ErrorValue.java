/*
 * Immutable pair of a refusal kind and the field key it concerns; Serializable, so lists of it can
 * be put in bundles and intents.
 */
package ru.pelraro.registration.ui;

import java.io.Serializable;

/**
 * One error of a registration request: the field (or request key) it is about and its status.
 */
public class ErrorValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ErrorStatus mErr;
    private final String mKey;

    public ErrorValue(ErrorStatus err, String key) {
        mErr = err;
        mKey = key;
    }

    public ErrorStatus getErr() {
        return mErr;
    }

    /**
     * May be empty for an error that covers the whole request; the confirmation screen then shows
     * the message without a key prefix.
     */
    public String getKey() {
        return mKey;
    }

    @Override
    public String toString() {
        return "ErrorValue{" + mErr + ", " + mKey + "}";
    }
}
