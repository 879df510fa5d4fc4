/*
 * Splits a mailto Uri into to, cc, bcc, subject and body values kept in one map. Values accumulate
 * across calls on the same instance, so a fresh parser per Uri keeps them apart.
 */
package unnamed;

import android.net.Uri;

import java.util.HashMap;

public class MailtoUriParser {
    private HashMap<String, String> params = new HashMap<String, String>();

    public void parseMailto(Uri data) {
        Uri tmpData = Uri.parse(data.toString().substring("mailto:".length()));
        String query = tmpData.getEncodedQuery();

        // Extract query params
        if (query != null) {
            String[] parameters = query.split("&");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=", 2);
                if (keyValue.length != 0) {
                    // Keys are decoded and lower-cased, so CC and cc collide, and a later repeat
                    // overwrites an earlier one. A key without = is stored with a null value.
                    params.put(Uri.decode(keyValue[0]).toLowerCase(), keyValue.length > 1 ? Uri.decode(keyValue[1]) : null);
                }
            }
        }

        // Handle the path if there is one. Put it in params together with any TO parameters
        // in the query params
        String path = tmpData.getPath();

        if (path != null) {
            String pathTo = getTo();

            if (pathTo != null) {
                path += ", " + pathTo;
            }

            params.put("to", path);
        }
    }

    public String getTo() {
        return params.get("to");
    }

    public String getBody() {
        return params.get("body");
    }

    public String getSubject() {
        return params.get("subject");
    }

    public String getCc() {
        return params.get("cc");
    }

    public String getBcc() {
        return params.get("bcc");
    }
}
