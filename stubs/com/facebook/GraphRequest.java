/*
 * Stand-in for the Facebook SDK (core, GraphRequest), written from the app's callers. It reaches
 * no Graph API: a batch answers each of its requests with a "not available" error response,
 * which also goes to the request's callback.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import unnamed.RequestBatch;

public class GraphRequest {
    private final Callback mCallback;

    public GraphRequest(Callback callback) {
        mCallback = callback;
    }

    public final Callback getCallback() {
        return mCallback;
    }

    public static List<GraphResponse> executeBatchAndWait(RequestBatch batch) {
        final List<GraphResponse> responses = new ArrayList<GraphResponse>();
        for (GraphRequest request : batch.getRequests()) {
            final GraphResponse response = new GraphResponse(request, new FacebookException("Graph API not available"));
            responses.add(response);
            if (request.getCallback() != null) {
                request.getCallback().onCompleted(response);
            }
        }
        return responses;
    }

    /**
     * Runs the batch on its own thread. The SDK hands back its task; this stand-in has no task
     * type, so the caller gets null.
     */
    public static <T> T executeBatchAsync(final RequestBatch batch) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                executeBatchAndWait(batch);
            }
        }, "GraphRequestBatch").start();
        return null;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }
}
