/*
 * Converts one JSON thread object into a MailThread, taking id, priority, message count and
 * representations from the JSON and the account name from the mailbox profile. parse delegates to
 * parseThread so the class can serve as a generic JsonParser.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxContext;

public class MailThreadParser extends JsonParser {

    private MailboxContext mailboxContext;
    private MailPriority.MailPriorityParser priorityParser;

    @Override
    public Object parse(JSONObject object) throws JSONException {
        return parseThread(object);
    }

    public MailThreadParser(MailboxContext mailboxContext, MailPriority.MailPriorityParser priorityParser){
        this.mailboxContext = mailboxContext;
        this.priorityParser = priorityParser;
    }

    public MailThread parseThread(JSONObject object) throws JSONException {
        final MailThread thread = new MailThread();

        // Missing keys fall back to a null id and -1 for priority and length, through the
        // CommonUtils defaults.
        thread.setId(CommonUtils.optString(object, "id", null));
        thread.setPriority(priorityParser.parsePriority(CommonUtils.optInt(object, "priority", -1)));
        thread.setAccountName(mailboxContext.getProfile().getLogin());
        thread.setMessagesCount(CommonUtils.optInt(object, "length", -1));

        final JSONArray representationsJson = CommonUtils.optJSONArray(object, "representations");
        if (representationsJson != null) {
            // Representations are parsed with the new thread passed in, and stay unset when the
            // array is absent.
            thread.setMailThreadRepresentations(new ThreadRepresentationParser(thread).parseRepresentations(representationsJson));
        }

        return thread;
    }
}
