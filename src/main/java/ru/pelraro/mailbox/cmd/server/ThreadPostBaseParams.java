/*
 * Parameters for commands that act on threads, each thread tied to one folder. The constructor
 * turns the representations into the POST value "threads" and also keeps a copy of them.
 * getRepresentationIds lets callers match the reply back to local rows. Builder prepares
 * representations moved to a target folder before they are passed in.
 */
package ru.pelraro.mailbox.cmd.server;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Threads that a thread request acts on, each as it stands in one folder: sent as "threads" =
 * "threadId:folderId,...".
 */
public class ThreadPostBaseParams extends ServerCommandEmailParams {

    /**
     * Collects representations of threads, each for a folder that may differ from the one the
     * representation stands in.
     */
    public static class Builder {

        /**
         * Holds copies, so the representations the caller passed in keep their own folder ids.
         */
        private final List<MailThreadRepresentation> mRepresentations = new ArrayList<>();

        /**
         * The copy, not the original, gets the new folder id. A representation can therefore be
         * added for several folders.
         */
        public void add(MailThreadRepresentation representation, Long folderId) {
            MailThreadRepresentation copy = new MailThreadRepresentation(representation);
            copy.setFolderId(folderId);
            mRepresentations.add(copy);
        }

        /**
         * Returns the live list, not a copy, so later add calls also show up in a collection
         * already returned.
         */
        public Collection<MailThreadRepresentation> build() {
            return mRepresentations;
        }
    }

    private final Collection<MailThreadRepresentation> mRepresentations;

    @Param(method = HttpMethod.POST, name = "threads", useGetter = true, getterName = "getThreadsValue")
    private final String mThreads;

    public ThreadPostBaseParams(MailboxContext mailboxContext, Collection<MailThreadRepresentation> representations) {
        super(mailboxContext);
        // a copy: the batcher clears its lists once the commands are queued, before their replies
        mRepresentations = new ArrayList<>(representations);
        List<String> threads = new ArrayList<>(representations.size());
        for (MailThreadRepresentation representation : representations) {
            // A thread "t1" in folder 5 becomes "t1:5". With "t2" in folder 7 the value joins to
            // "t1:5,t2:7".
            threads.add(representation.getMailThreadId() + ":" + representation.getFolderId());
        }
        mThreads = TextUtils.join(",", threads);
    }

    public Set<Integer> getRepresentationIds() {
        // A LinkedHashSet keeps first-seen order and drops a repeated id.
        Set<Integer> ids = new LinkedHashSet<>();
        for (MailThreadRepresentation representation : mRepresentations) {
            ids.add(representation.getId());
        }
        return ids;
    }

    String getThreadsValue() {
        return mThreads;
    }
}
