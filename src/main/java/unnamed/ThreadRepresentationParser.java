/*
 * Turns a JSON array into one MailThreadRepresentation per element, all tied to the same thread
 * object. Each element gives the thread's state in one folder. Only folder is required; the other
 * fields fall back to defaults when absent.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Reads how a thread stands in each of its folders: [{folder, subject, snippet, from, to, date
 * (seconds), unread (count), flagged (count), length, attach, replied, forwarded, last_message,
 * transaction_category}], each tied to the thread being built.
 */
public class ThreadRepresentationParser {

    /**
     * Every representation parsed here points to this same instance.
     */
    private final MailThread mThread;

    public ThreadRepresentationParser(MailThread thread) {
        mThread = thread;
    }

    public Collection<MailThreadRepresentation> parseRepresentations(JSONArray array) throws JSONException {
        // Any element that is not an object, or that lacks folder, throws and aborts the whole
        // array.
        List<MailThreadRepresentation> representations = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            representations.add(parseRepresentation(array.getJSONObject(i)));
        }
        return representations;
    }

    private MailThreadRepresentation parseRepresentation(JSONObject json) throws JSONException {
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setMailThread(mThread);
        // Required: getLong throws when the key is missing.
        representation.setFolderId(json.getLong("folder"));
        // A missing text field becomes an empty string, not null.
        representation.setSubject(json.optString("subject"));
        representation.setSnippet(json.optString("snippet"));
        representation.setFrom(json.optString("from"));
        representation.setTo(json.optString("to"));
        // Seconds are turned into milliseconds. Example: date 90 gives Date(90000); a missing date
        // gives 0.
        representation.setDate(new Date(json.optLong("date") * 1000L));
        int unread = json.optInt("unread", 0);
        representation.setUnreadCount(unread);
        // The flag comes from the count. Example: unread 3 sets a count of 3 and unread true; a
        // missing count gives 0 and false.
        representation.setUnread(unread > 0);
        representation.setFlaggedCount(json.optInt("flagged", 0));
        // A missing length counts the thread as one message.
        representation.setMessagesCount(json.optInt("length", 1));
        representation.setHasAttach(json.optBoolean("attach"));
        representation.setReplied(json.optBoolean("replied"));
        representation.setForwarded(json.optBoolean("forwarded"));
        // Left unset when the key is absent.
        if (json.has("last_message")) {
            representation.setLastMessageId(json.getString("last_message"));
        }
        JSONObject category = json.optJSONObject("transaction_category");
        if (category != null) {
            // Parsed only when the value is an object; any other value is ignored.
            representation.setTransactionCategory(new TransactionCategoryParser().parseCategory(category));
        }
        return representation;
    }
}
