/*
 * Runs a server-side mail search and turns the reply into a SearchResultChunk. The Param
 * annotations on Params put the search's own params, the folder, the offset and the type into the
 * GET query. The reply goes through ExpandedTornadoResponseProcessor instead of the factory's
 * processor, and onPostExecuteRequest hands the response, the login and the search to
 * SearchMailsRequestCommand.readChunk.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandConfig;
import unnamed.ResponseProcessor;
import unnamed.SearchResultChunk;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Searches the account's mail through the newer API: the search's own params, the folder, how
 * many matches to skip and the search type. The reply is read as the legacy search's is.
 */
@LogConfig(logLevel = Level.D, logTag = "MessagesSearchCommand")
@UrlPath(segments = {"api", "v1", "messages", "find"})
public class MessagesSearchCommand extends ServerCommandBase<MessagesSearchCommand.Params, SearchResultChunk> {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
        private final MailboxSearch mSearch;

        @Param(method = HttpMethod.GET, name = "folder")
        private final int mFolderId;

        /**
         * This is the number of leading matches to skip, sent as offset. A value of 20 asks for
         * the matches after the first 20.
         */
        @Param(method = HttpMethod.GET, name = "offset")
        private final int mSkip;

        @Param(method = HttpMethod.GET, name = "type")
        private final int mSearchType;

        public Params(MailboxContext mailboxContext, MailboxSearch search, int folderId, int skip, int searchType) {
            super(mailboxContext);
            mSearch = search;
            mFolderId = folderId;
            mSkip = skip;
            mSearchType = searchType;
        }

        public MailboxSearch getSearch() {
            return mSearch;
        }
    }

    public MessagesSearchCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(HttpResponse response, CommandConfig.ApiFactory factory, ResponseDelegate delegate) {
        // The processor is always ExpandedTornadoResponseProcessor, built with the framework's
        // delegate, whatever processor the api factory would create.
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected SearchResultChunk onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        // The login and the original search go with the response into readChunk, the same parser
        // SearchMailsRequestCommand uses.
        return SearchMailsRequestCommand.readChunk(response, getParams().getLogin(), getParams().getSearch());
    }
}
