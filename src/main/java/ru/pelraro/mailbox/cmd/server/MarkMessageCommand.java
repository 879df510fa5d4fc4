/*
 * Builds a mark request from the local changes of messages. Params.Builder reads each message's
 * local-changes bitmask and its present read and flag state, files the message id under the
 * matching MarkOperation, and build hands the resulting map to Params. getPostParams then adds one
 * POST param per operation that has a non-empty id list, after the params the parent adds. The
 * EnumMap keeps the operations in the declaration order of MarkOperation, so the params always go
 * out in a fixed order.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Sends marks of messages to the server: for each operation (read, unread, flag, unflag) the
 * ids of the messages it applies to, as the POST param named by the operation, e.g.
 * UNREAD_UNSET=1,2.
 */
@LogConfig(logLevel = Level.D, logTag = "MarkMessageCommand")
@UrlPath(segments = {"api", "v1", "messages", "mark"})
public class MarkMessageCommand extends TextReplyCommand<MarkMessageCommand.Params> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * This is the builder's own map, because build returns it without copying. Adding to the
         * builder later therefore also changes these params.
         */
        private final Map<MarkOperation, List<String>> mOperations;

        public Params(MailboxContext mailboxContext, Map<MarkOperation, List<String>> operations) {
            super(mailboxContext);
            mOperations = operations;
        }

        public static Builder getBuilder() {
            return new Builder();
        }

        @Override
        public boolean equals(Object o) {
            // Two params are equal only if the parent's fields and the whole operation-to-ids map
            // match, including the same order of ids in each list.
            return super.equals(o) && mOperations.equals(((Params) o).mOperations);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mOperations.hashCode();
        }

        /**
         * Sorts messages by the marks changed on them locally: a changed read state gives
         * UNREAD_SET or UNREAD_UNSET by the message's present state, a changed flag FLAG_SET or
         * FLAG_UNSET.
         */
        public static class Builder {

            private final Map<MarkOperation, List<String>> mOperations = new EnumMap<>(MarkOperation.class);

            public void addMessage(MailMessage message) {
                add(message.getLocalChangesBitmask(), message.isUnread(), message.isFlagged(), message.getId());
            }

            void add(int changes, boolean unread, boolean flagged, String id) {
                // UNREAD_SET's bit covers both read operations, and FLAG_SET's bit covers both
                // flag operations. The bit says only that the mark changed; the present state
                // picks the direction. For example, changes with only the UNREAD_SET bit on,
                // unread false and flagged true file the id under UNREAD_UNSET only.
                if (isChanged(changes, MarkOperation.UNREAD_SET)) {
                    add(unread ? MarkOperation.UNREAD_SET : MarkOperation.UNREAD_UNSET, id);
                }
                if (isChanged(changes, MarkOperation.FLAG_SET)) {
                    add(flagged ? MarkOperation.FLAG_SET : MarkOperation.FLAG_UNSET, id);
                }
            }

            private static boolean isChanged(int changes, MarkOperation operation) {
                // Bit index n tests the mask 1 << n. An index of 3, for example, tests the value
                // 8.
                return (changes & (1 << operation.getBitIndex())) != 0;
            }

            private void add(MarkOperation operation, String id) {
                List<String> ids = mOperations.get(operation);
                // A list is created on first use and gets an id at once, so only operations with
                // at least one id have an entry.
                if (ids == null) {
                    ids = new ArrayList<>();
                    mOperations.put(operation, ids);
                }
                ids.add(id);
            }

            public Map<MarkOperation, List<String>> build() {
                return mOperations;
            }
        }
    }

    public MarkMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<org.apache.http.NameValuePair> getPostParams() {
        List<org.apache.http.NameValuePair> params = super.getPostParams();
        for (Map.Entry<MarkOperation, List<String>> entry : getParams().mOperations.entrySet()) {
            // An operation with an empty list is left out rather than sent with an empty value.
            if (!entry.getValue().isEmpty()) {
                // For example, FLAG_SET with ids 7 and 9 gives FLAG_SET=7,9.
                params.add(new org.apache.http.message.BasicNameValuePair(entry.getKey().name(), TextUtils.join(",", entry.getValue())));
            }
        }
        return params;
    }
}
