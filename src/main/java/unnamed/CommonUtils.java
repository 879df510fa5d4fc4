/*
 * Static helpers used across the app: JSON readers that hand back a caller default or null instead
 * of throwing, hex encoding, connectivity and email checks, joining and file-size text, array and
 * list combining, and taking the first entry out of an address string. The methods do not depend
 * on each other's calls, and the only field is the constant hex lookup table, so the methods can
 * be called in any order.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;

public abstract class CommonUtils {
    /**
     * Lookup indexed by a 4-bit value from 0 to 15; toHex reads one entry per nibble, so it needs
     * at least 16 entries.
     */
    static final byte[] HEX_CHARS = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    /**
     * Each input byte becomes two output characters, high nibble first; for example the byte -1 is
     * masked to 255, which gives indexes 15 and 15. An empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        byte[] hexChars = new byte[(bytes.length * 2)];
        int j = 0;
        for (byte v : bytes) {
            // Masking with 255 turns a negative byte into 0..255, so both value >>> 4 and value &
            // 15 stay within the 16-entry table.
            int value = v & 255;
            // j moves two slots per byte: the high nibble goes to j and the low nibble to j + 1.
            int lowIndex = j + 1;
            hexChars[j] = HEX_CHARS[value >>> 4];
            j = lowIndex + 1;
            hexChars[lowIndex] = HEX_CHARS[value & 15];
        }
        try {
            return new String(hexChars, "ASCII");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Catching Throwable means a missing key, a value of the wrong type and even a null json
     * argument all give null.
     */
    public static final JSONArray optJSONArray(JSONObject json, String name) {
        try {
            return json.getJSONArray(name);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * getInt accepts numbers and numeric strings; anything it rejects, or a null json, gives
     * defaultValue.
     */
    public static final int optInt(JSONObject json, String name, int defaultValue) {
        try {
            return json.getInt(name);
        } catch (Throwable th) {
            return defaultValue;
        }
    }

    public static final String optString(JSONObject json, String name, String defaultValue) {
        try {
            // isNull is true both for an explicit JSON null and for a missing key, so either case
            // keeps defaultValue.
            if (!json.isNull(name)) {
                defaultValue = json.getString(name);
            }
        } catch (Throwable th) {
        }
        return defaultValue;
    }

    /**
     * Gives null only when the value is absent and defaultValue is null; otherwise the text is
     * HTML-unescaped.
     */
    public static String optDecodedString(JSONObject object, String key, String defaultValue) {
        String string = optString(object, key, defaultValue);
        return string != null ? HtmlUnescaper.unescape(string) : null;
    }

    /**
     * An index out of range or an element that is not an integer gives defaultValue.
     */
    public static final int optIntFromArray(JSONArray json, int index, int defaultValue) {
        try {
            return json.getInt(index);
        } catch (Throwable th) {
            return defaultValue;
        }
    }

    public static boolean optBoolean(JSONObject json, String name, boolean defaultValue) {
        try {
            return json.getBoolean(name);
        } catch (Throwable th) {
            return defaultValue;
        }
    }

    /**
     * Catches Exception, not Throwable as the object-keyed readers do.
     */
    public static final long optLongFromArray(JSONArray json, int index, long defaultValue) {
        try {
            return json.getLong(index);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long optLong(JSONObject object, String key, long defaultValue) {
        try {
            return object.getLong(key);
        } catch (Throwable th) {
            return defaultValue;
        }
    }

    public static JSONObject optJSONObjectFromArray(JSONArray json, int index, JSONObject defaultValue) {
        try {
            return json.getJSONObject(index);
        } catch (Throwable th) {
            return defaultValue;
        }
    }

    /**
     * Only JSONException is caught, so a null json argument still throws NullPointerException.
     */
    public static final String optStringFromArray(JSONArray json, int index, String defaultValue) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * A network that is still connecting counts as available. The result is false when the
     * connectivity service or the active network info is null.
     */
    public static final boolean isNetworkAvailable(Context context) {
        boolean available = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                available = true;
            }
        }
        return available;
    }

    public static final boolean isValidEmail(String email) {
        // Null or empty input is rejected before the matcher runs, because the matcher cannot take
        // null.
        if (!TextUtils.isEmpty(email) && Authenticator.Patterns.EMAIL.matcher(email).matches()) {
            return true;
        }
        return false;
    }

    /**
     * A comma and space follow every element except the last; for example [a, b, c] gives "a, b,
     * c", and an empty list gives an empty string.
     */
    public static final String joinWithComma(List<String> names) {
        StringBuilder recipientsString = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i == names.size() - 1) {
                recipientsString.append(names.get(i));
            } else {
                recipientsString.append(names.get(i)).append(", ");
            }
        }
        return recipientsString.toString();
    }

    public static double optDouble(JSONObject json, String name, int defaultValue) {
        try {
            return json.getDouble(name);
        } catch (Exception e) {
            // The default is an int, widened to double on failure.
            return (double) defaultValue;
        }
    }

    /**
     * When one input is null or empty, the other array itself is returned, not a copy. The new
     * array takes its component type from first, so elements of second must fit that type or
     * arraycopy throws ArrayStoreException.
     */
    public static <T> T[] concatArrays(T[] first, T... second) {
        if (first == null && second == null) {
            return null;
        }
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        int firstLen = first.length;
        int secondLen = second.length;
        if (firstLen == 0) {
            return second;
        }
        if (secondLen == 0) {
            return first;
        }
        Object[] newArray = (Object[]) Array.newInstance(first.getClass().getComponentType(), firstLen + secondLen);
        System.arraycopy(first, 0, newArray, 0, firstLen);
        System.arraycopy(second, 0, newArray, firstLen, secondLen);
        return (T[]) newArray;
    }

    /**
     * Rewrites the platform's size text as number, space, unit, with the unit's last letter
     * lower-cased and a zero fraction dropped. For example, platform text "1.0 MB" loses its
     * spaces to give "1.0MB", the first letter sits at index 3, the quantity "1.0" drops ".0", and
     * the result is "1 Mb". The text comes back unchanged when it has no letter or starts with
     * one.
     */
    public static final String formatFileSize(Context context, long attachSize) {
        String quantity;
        String strFileSize = Formatter.formatFileSize(context, attachSize).replace(" ", "");
        int quantityIndex = -1;
        for (int i = 0; i < strFileSize.length(); i++) {
            if (Character.isLetter(strFileSize.charAt(i))) {
                quantityIndex = i;
                break;
            }
        }
        if (quantityIndex >= 1) {
            String unit = String.valueOf(Character.toLowerCase(strFileSize.charAt(strFileSize.length() - 1)));
            quantity = strFileSize.substring(0, quantityIndex);
            // The comma is tried first and the dot only when there is no comma.
            int delimiterIndex = quantity.indexOf(',');
            if (delimiterIndex < 0) {
                delimiterIndex = quantity.indexOf('.');
            }
            if (delimiterIndex > 0) {
                // These are the digits after the separator; a fraction of "0" or "00" is dropped
                // and any other fraction is kept.
                String wholePart = quantity.substring(delimiterIndex + 1);
                if ("00".equals(wholePart) || "0".equals(wholePart)) {
                    quantity = quantity.substring(0, delimiterIndex);
                }
            }
            strFileSize = quantity + " " + strFileSize.substring(quantityIndex, strFileSize.length() - 1) + unit;
        }
        return strFileSize;
    }

    /**
     * Throws for a size of zero or less. The loop count is rounded up, so 5 items with size 2 give
     * 3 iterations. A window is kept only when it holds exactly size elements, so a shorter tail
     * is left out.
     */
    public static <T> List<List<T>> partition(List<T> list, int size, Class<? extends List> classOfList) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be > than 0!!!!");
        }
        Object[] firstItems = list.toArray();
        int listNum = (int) Math.ceil(((double) firstItems.length) / ((double) size));
        List lists = new ArrayList(listNum);
        for (int i = 0; i < listNum; i++) {
            int m = i * size;
            int n = Math.min(m + size, firstItems.length);
            if (m + size == n) {
                lists.add(toList(Arrays.copyOfRange(firstItems, m, n), classOfList));
            }
            int k = (i * size) + 1;
            int h = Math.min(k + size, firstItems.length);
            if (k + size == h) {
                lists.add(toList(Arrays.copyOfRange(firstItems, k, h), classOfList));
            }
        }
        return lists;
    }

    /**
     * Falls back to the fixed-size list from Arrays.asList when the class cannot be created
     * reflectively, for example when it is abstract, an interface or has no accessible no-argument
     * constructor.
     */
    private static <T> List<T> toList(T[] subList, Class<? extends List> aClass) {
        List result = Arrays.asList(subList);
        try {
            List<T> list = (List) aClass.newInstance();
            list.addAll(result);
            return list;
        } catch (InstantiationException e) {
            return result;
        } catch (IllegalAccessException e) {
            return result;
        }
    }

    public static <V, T> T castTo(V v, Class<T> tClass) {
        // A type mismatch throws IllegalArgumentException rather than ClassCastException; a null v
        // throws NullPointerException at getClass.
        if (tClass.isAssignableFrom(v.getClass())) {
            return (T) v;
        }
        throw new IllegalArgumentException(v + " must extends " + tClass.getName());
    }

    /**
     * Never returns null: empty input, or a parse with no entries, gives a ParsedAddress built
     * from three nulls.
     */
    public static ParsedAddress parseFirstEntry(String addressString) {
        if (!TextUtils.isEmpty(addressString)) {
            ParsedAddress[] parsed = AddressListParser.parseToken(addressString);
            if (parsed.length > 0) {
                return parsed[0];
            }
        }
        return new ParsedAddress(null, null, null);
    }

    public static String getDisplayName(ParsedAddress parsedAddress) {
        String squareName = parsedAddress.getName();
        // When the name is null or empty, the bare address is shown instead.
        if (TextUtils.isEmpty(squareName)) {
            return parsedAddress.getAddress();
        }
        return squareName;
    }

    /**
     * The elements of second come first in the result and those of array after them. A null array
     * adds nothing, but a null second throws NullPointerException.
     */
    public static String[] concatStrings(String[] array, String... second) {
        List<String> newArray = new ArrayList();
        int resultSize = second.length;
        Collections.addAll(newArray, second);
        if (array != null) {
            resultSize += array.length;
            Collections.addAll(newArray, array);
        }
        return newArray.toArray(new String[resultSize]);
    }
}
