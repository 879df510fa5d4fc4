/*
 * Reuses MarkMessageCommand's builder logic for threads. Builder feeds each representation's
 * bitmask and state into the inherited add, with a "threadId:folderId" item in place of a message
 * id, and records the representation's own id in insertion order. build(MailboxContext) wraps the
 * inherited map and those ids into Params, and getPostParams sends one POST param per operation in
 * the map.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.UrlPath;

/**
 * Sends marks of threads to the server: for each operation (read, unread, flag, unflag) the
 * threads it applies to, as the POST param named by the operation, with "threadId:folderId"
 * items.
 */
@UrlPath(segments = {"api", "v1", "threads", "mark"})
public class MarkThreadCommand extends TextReplyCommand<MarkThreadCommand.Params> {

    public static class Params extends ServerCommandEmailParams {

        private final Map<MarkOperation, List<String>> mOperations;

        /**
         * These are local representation ids, exposed through getIds. They are not added to the
         * POST params.
         */
        private final Set<Integer> mIds;

        Params(MailboxContext mailboxContext, Map<MarkOperation, List<String>> operations, Set<Integer> ids) {
            super(mailboxContext);
            mOperations = operations;
            mIds = ids;
        }

        /**
         * The ids of the thread representations whose marks are sent.
         */
        public Collection<Integer> getIds() {
            return mIds;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and the hash use the operation map together with the parent's fields; mIds
            // takes no part in either.
            return super.equals(o) && mOperations.equals(((Params) o).mOperations);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mOperations.hashCode();
        }

        /**
         * Sorts thread representations by the marks changed on them locally, as
         * MarkMessageCommand does for messages.
         */
        public static class Builder extends MarkMessageCommand.Params.Builder {

            private final Set<Integer> mIds = new LinkedHashSet<>();

            public void add(MailThreadRepresentation representation) {
                // For example, thread 42 in folder 5 becomes the item "42:5", filed under each
                // changed operation just as a message id would be.
                add(representation.getLocalChangesBitmask(), representation.isUnread(), representation.isFlagged(),
                        representation.getMailThreadId() + ":" + representation.getFolderId());
                // A representation added twice is listed once here, in first-seen order, but its
                // item is appended to the operation lists each time.
                mIds.add(representation.getId());
            }

            public Params build(MailboxContext mailboxContext) {
                // build() is the inherited no-arg method, which returns the builder's own map.
                return new Params(mailboxContext, build(), mIds);
            }
        }
    }

    public MarkThreadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<NameValuePair> getPostParams() {
        List<NameValuePair> params = super.getPostParams();
        for (Map.Entry<MarkOperation, List<String>> entry : getParams().mOperations.entrySet()) {
            // No empty check is made here. The inherited builder creates a list only when it adds
            // an id, so lists it produced are never empty.
            params.add(new BasicNameValuePair(entry.getKey().name(), TextUtils.join(",", entry.getValue())));
        }
        return params;
    }
}
