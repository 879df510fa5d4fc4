/*
 * Models one statistics event as an ordered string map that starts with the event name under
 * "event". It keeps a running UTF-8 byte count of every key and value added. The creation time is
 * taken at construction. toString adds that time to the map as "time" and renders the single text
 * line FileLogger writes, while toJson exposes the same map as JSON.
 */
package ru.pelraro.util.log.logger;

import android.os.Process;
import android.text.TextUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.pelraro.util.log.logger.utils.ISO8601DateParser;

/**
 * Data model of log event in statistics.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = -6631822685628807918L;

    public static final String TYPE_KEY = "type";
    public static final String MESSAGE_KEY = "message";
    public static final String THROWABLE_MESSAGE_KEY = "throwableMessage";
    public static final String THROWABLE_STACK_TRACE_KEY = "throwableStackTrace";

    /**
     * LinkedHashMap keeps insertion order, so toJson emits keys in the order they were added.
     * Putting an existing key replaces its value, but the bytes of the new key and value are still
     * added to the size.
     */
    private final Map<String, String> mEvents = new LinkedHashMap<String, String>();

    private long mSizeInBytes;
    private final Date mDate;

    /**
     * @param name event name, stored under the "event" key.
     */
    public Event(String name) {
        mSizeInBytes += appendSize("event") + appendSize(name);
        mEvents.put("event", name);
        mDate = new Date();
    }
    
    public void addParam(String key, String value){
        mSizeInBytes += appendSize(key) + appendSize(value);
        mEvents.put(key, value);
    }
    
    /**
     * Empty or null strings count as zero bytes. Example: "héllo" counts 6 bytes, because é takes
     * two bytes in UTF-8.
     */
    private static int appendSize(String value) {
    	if (TextUtils.isEmpty(value)) 
    		return 0;
    	return getLengthSafely(value);
    }
    
    
    private static int getLengthSafely(String value) {
    	try {
			return value.getBytes(Charset.forName("UTF-8")).length;
		} catch (UnsupportedCharsetException ignore) {
			return 0;
		}
	}

	@Override
    @SuppressWarnings("StringBufferReplaceableByString")
    public String toString() {
        String time = ISO8601DateParser.toString(mDate);
        // Each call puts "time" again and adds its bytes to the size; toJson called after toString
        // therefore includes the time key.
        mSizeInBytes += appendSize("time") + appendSize(time);
        mEvents.put("time", time);
        // Line layout: "<time> <pid>-<tid>/ru.pelraro.util.log <type>/<event>: <message>
        // <throwableMessage> <throwableStackTrace> ". Any absent key is skipped together with its
        // postfix.
        final StringBuilder builder = new StringBuilder(time).append(" ")
                .append(Process.myPid()).append("-").append(Process.myTid())
                .append("/").append("ru.pelraro.util.log")
                .append(" ");

        appendIfExist(TYPE_KEY, "/", builder);
        appendIfExist("event", ": ", builder);
        appendIfExist(MESSAGE_KEY, " ", builder);

        appendIfExist(THROWABLE_MESSAGE_KEY, " ", builder);
        appendIfExist(THROWABLE_STACK_TRACE_KEY, " ", builder);

        return builder.toString();
    }

    /**
     * The postfix is appended only together with its value, so a missing type drops both the type
     * and its slash.
     */
    private StringBuilder appendIfExist(String key, String postfix,
            StringBuilder builder) {
        final String value = mEvents.get(key);
        if (value != null) {
            builder.append(value + postfix);
        }
        return builder;
    }

    public JSONObject toJson() {
        return new JSONObject(mEvents);
    }

    public long getSizeInBytes() {
        return mSizeInBytes;
    }

}
