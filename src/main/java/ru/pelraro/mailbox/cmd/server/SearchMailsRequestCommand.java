/*
 * Builds one page of a mail search and turns the server's reply into a SearchResultChunk. Params
 * carry the page, page size, sort order and the MailboxSearch, plus the account login inherited as
 * "email". onPostExecuteRequest hands the raw reply to the static readChunk together with the
 * login and the search, so every chunk names the search that produced it. Any JSON problem in the
 * reply leaves the command as a PostExecuteException rather than a partial result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.HttpTransport;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.SearchResultChunk;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Searches the account's mail through the legacy API, one page at a time: the query is the
 * search's own params (q_query, q_from, ...), with the page number, page size and sort order.
 * The reply's body has "messages" and "total" (the number of matches on the server).
 */
@LogConfig(logLevel = Level.D, logTag = "SearchMailsRequestCommand")
@UrlPath(segments = {"api", "v1", "messages", "search"})
public class SearchMailsRequestCommand extends ServerCommandBase<SearchMailsRequestCommand.Params, SearchResultChunk> {

    // GET params of one search page; together they and the search's own fields make up the whole
    // query string.
    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.GET, name = "page")
        private final int mPage;

        @Param(method = HttpMethod.GET, name = "pagesize")
        private final int mPageSize;

        @Param(method = HttpMethod.GET, name = "sort")
        private final int mSortOrder;

        /**
         * Marked COMPLEX_OBJECT with no name, so the search's own fields become the query params
         * instead of one "search" param.
         */
        @Param(method = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
        private final MailboxSearch mSearch;

        public Params(MailboxContext mailboxContext, int page, int pageSize, int sortOrder, MailboxSearch search) {
            super(mailboxContext);
            mPage = page;
            mPageSize = pageSize;
            mSortOrder = sortOrder;
            mSearch = search;
        }

        public MailboxSearch getSearch() {
            return mSearch;
        }
    }

    public SearchMailsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected SearchResultChunk onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        return readChunk(response, getParams().getLogin(), getParams().getSearch());
    }

    // Package-visible and static, so it needs only the reply, the login the messages belong to and
    // the search to attach; no command instance is needed.
    static SearchResultChunk readChunk(HttpResponse response, String login, MailboxSearch search) throws PostExecuteException {
        try {
            // A reply without "body", or a body without "messages", throws JSONException here and
            // becomes a PostExecuteException; an empty "messages" array gives an empty chunk.
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            JSONArray array = body.getJSONArray("messages");
            List<MailMessage> messages = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                messages.add(HttpTransport.parseMessage(array.getJSONObject(i), login));
            }
            // When the server omits "total", the page's own size stands in: three messages and no
            // "total" give a total of 3.
            return new SearchResultChunk(messages, body.optInt("total", messages.size()), search);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
