/*
 * Static helper that cuts a mailto: link down to its address part.
 */
package unnamed;

import android.net.Uri;

import java.util.Locale;

/**
 * Reads the recipient of a mailto: link.
 */
public class MailtoUrlParser {

    private static final String MAILTO = "mailto:";

    private MailtoUrlParser() {
    }

    /**
     * @return "mailto:" followed by the decoded address before any '?' part, or null when the url
     *         is no mailto: link
     */
    public static String parseMailtoRecipient(String url) {
        if (url == null || !url.toLowerCase(Locale.US).startsWith(MAILTO)) {
            return null;
        }
        String recipient = url.substring(MAILTO.length());
        int query = recipient.indexOf('?');
        if (query >= 0) {
            recipient = recipient.substring(0, query);
        }
        return MAILTO + Uri.decode(recipient);
    }
}
