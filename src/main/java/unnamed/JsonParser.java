/*
 * Subclasses implement parsing from a JSONObject. The string overload first parses the text into
 * an object, throwing JSONException for invalid JSON.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one kind of object out of a JSON reply.
 */
public abstract class JsonParser<T> {

    public abstract T parse(JSONObject json) throws JSONException;

    public T parse(String text) throws JSONException {
        return parse(new JSONObject(text));
    }
}
