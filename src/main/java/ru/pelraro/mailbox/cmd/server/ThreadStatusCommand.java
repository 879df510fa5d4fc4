/*
 * Loads one page of a folder's threads together with the account's folders. Params derive folder,
 * offset, limit and last-modified from LoadMailsParams exactly as ThreadRequestCommand does. The
 * reply's "threads" are parsed by one MailThreadParser built for this account. Each entry of an
 * optional "folders" array becomes a MailBoxFolder tagged with the login. Both lists go into a
 * ChunkResult with the server's last-modified stamp.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ChunkResult;
import unnamed.MailThreadParser;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Loads a page of a folder's threads: GET folder, offset, limit, last_modified. The reply's body
 * has "threads" (each {id, priority, length, representations}), "folder" with its counters and
 * "last_modified"; status 304 when nothing changed.
 */
@LogConfig(logLevel = Level.D, logTag = "ThreadStatusCommand")
@UrlPath(segments = {"api", "v1", "threads"})
public class ThreadStatusCommand extends ServerCommandBase<ThreadStatusCommand.Params, ChunkResult<MailThread, MailBoxFolder>> {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.GET, name = "folder")
        private final Object mContainerId;

        @Param(method = HttpMethod.GET, name = "offset")
        private final int mOffset;

        @Param(method = HttpMethod.GET, name = "limit")
        private final int mLimit;

        @Param(method = HttpMethod.GET, name = "last_modified")
        private final long mLastModified;

        public Params(LoadMailsParams<?> loadParams, int pageSize, RequestInitiator initiator) {
            super(loadParams.getMailboxContext());
            mContainerId = loadParams.getContainerId();
            mOffset = loadParams.getOffset();
            // A limit of zero or less falls back to pageSize: limit -1 with pageSize 50 sends 50.
            mLimit = loadParams.getLimit() > 0 ? loadParams.getLimit() : pageSize;
            // A forced refresh sends 0 instead of the stored stamp, so the request does not depend
            // on what was loaded before.
            mLastModified = loadParams.isForceRefreshMessages() ? 0L : loadParams.getLastModified();
        }
    }

    public ThreadStatusCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ChunkResult<MailThread, MailBoxFolder> onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            // One parser serves the whole page. It needs the mailbox context and reads priorities
            // with the mail-list priority parser.
            MailThreadParser parser = new MailThreadParser(getParams().getMailboxContext(), new MailPriority.MailsListPriorityParser());
            // Unlike "folders", the "threads" array is required, and its absence fails the reply.
            JSONArray array = body.getJSONArray("threads");
            List<MailThread> threads = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                threads.add(parser.parseThread(array.getJSONObject(i)));
            }
            // the answer carries all folders with their counters; the list replaces the stored one
            JSONArray folderArray = body.optJSONArray("folders");
            List<MailBoxFolder> folders = new ArrayList<>();
            // A reply without "folders" leaves the list empty, because the null check stops the
            // loop before any read.
            for (int i = 0; folderArray != null && i < folderArray.length(); i++) {
                MailBoxFolder folder = new MailBoxFolder(folderArray.getJSONObject(i));
                // The folder JSON does not name the account, so the login of the request is
                // attached here.
                folder.setAccountName(getParams().getLogin());
                folders.add(folder);
            }
            // A missing "last_modified" becomes 0.
            return new ChunkResult<>(threads, folders, body.optLong("last_modified"), false);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
