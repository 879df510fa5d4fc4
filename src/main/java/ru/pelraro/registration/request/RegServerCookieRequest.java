/*
 * Base of registration steps whose reply body is wrapped in a Result holding one string, the
 * cookie address. Subclasses give the parameters and may replace the default registration host
 * with their own HostProvider.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

import unnamed.HostProvider;

/**
 * A registration step whose reply names the address that hands out the new account's session
 * cookie.
 */
public abstract class RegServerCookieRequest<P> extends RegServerRequest<P, RegServerCookieRequest.Result> {

    protected RegServerCookieRequest(Context context, P params) {
        super(context, params);
    }

    protected RegServerCookieRequest(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        // The body string is used as the cookie address unchanged; a reply without a body key
        // throws PostExecuteException.
        return new Result(readBody(response));
    }

    public static class Result {
        /**
         * Null only if a caller builds a Result with null; readBody never returns null.
         */
        private final String mCookieUrl;

        public Result(String cookieUrl) {
            mCookieUrl = cookieUrl;
        }

        public String getCookieUrl() {
            return mCookieUrl;
        }
    }
}
