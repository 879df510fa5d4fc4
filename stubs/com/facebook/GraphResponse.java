/*
 * Stand-in for the Facebook SDK (core, GraphResponse), written from the app's callers: the answer
 * to one Graph API request, here always an error, since this stand-in reaches no Graph API.
 */
package com.facebook;

public class GraphResponse {
    private final GraphRequest mRequest;
    private final FacebookException mError;

    public GraphResponse(GraphRequest request, FacebookException error) {
        mRequest = request;
        mError = error;
    }

    /**
     * The Facebook SDK's GraphResponse.getError() returns a FacebookRequestError; this stub
     * returns the exception itself.
     */
    public FacebookException getError() {
        return mError;
    }
}
