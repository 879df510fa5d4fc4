/*
 * Each settings part turns itself into one JSON object; subclasses use putIfExist so that null
 * values never reach the object as keys.
 */
package ru.pelraro.util.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the push settings sent to the server, written as JSON.
 */
public abstract class PushSettings {

    public abstract JSONObject toJson();

    /**
     * Puts the value only when there is one, so a missing value leaves the key out.
     */
    protected void putIfExist(JSONObject object, String key, String value) throws JSONException {
        if (value != null) {
            object.put(key, value);
        }
    }
}
