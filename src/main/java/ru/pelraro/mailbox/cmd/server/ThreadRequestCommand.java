/*
 * Loads one page of a single thread's messages. Params take the thread id, offset, limit and
 * last-modified stamp from LoadMailsParams and send them as GET params with "email". The reply's
 * messages are parsed for the request's login and returned as a ChunkResult that carries no
 * containers and carries the server's new last-modified stamp.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.impl.HttpTransport;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ChunkResult;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Loads a page of the messages of one thread: GET thread, offset, limit, last_modified. The
 * reply's body has "messages" and "last_modified"; status 304 when nothing changed.
 */
@LogConfig(logLevel = Level.D, logTag = "ThreadRequestCommand")
@UrlPath(segments = {"api", "v1", "threads", "thread"})
public class ThreadRequestCommand extends ServerCommandBase<ThreadRequestCommand.Params, ChunkResult<MailMessage, MailThread>> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * Declared as Object, so the thread id goes out in whatever type LoadMailsParams gives for
         * its container.
         */
        @Param(method = HttpMethod.GET, name = "thread")
        private final Object mThreadId;

        @Param(method = HttpMethod.GET, name = "offset")
        private final int mOffset;

        @Param(method = HttpMethod.GET, name = "limit")
        private final int mLimit;

        @Param(method = HttpMethod.GET, name = "last_modified")
        private final long mLastModified;

        public Params(LoadMailsParams<?> loadParams, int pageSize, RequestInitiator initiator) {
            super(loadParams.getMailboxContext());
            mThreadId = loadParams.getContainerId();
            mOffset = loadParams.getOffset();
            // A limit of zero or less means "use the page size": limit 0 with pageSize 20 sends
            // 20.
            mLimit = loadParams.getLimit() > 0 ? loadParams.getLimit() : pageSize;
            // A forced refresh sends 0 instead of the stored stamp, so the request does not depend
            // on what was loaded before.
            mLastModified = loadParams.isForceRefreshMessages() ? 0L : loadParams.getLastModified();
        }
    }

    public ThreadRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ChunkResult<MailMessage, MailThread> onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            JSONArray array = body.getJSONArray("messages");
            List<MailMessage> messages = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Each message is parsed with this account's login. A malformed entry fails the
                // whole page through PostExecuteException.
                messages.add(HttpTransport.parseMessage(array.getJSONObject(i), getParams().getLogin()));
            }
            // The container list is always empty for a thread page. A missing "last_modified"
            // gives 0.
            return new ChunkResult<>(messages, Collections.<MailThread>emptyList(), body.optLong("last_modified"), false);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
