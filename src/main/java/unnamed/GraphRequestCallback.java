package unnamed;

import com.facebook.GraphRequest;

/**
 * Receives a facebook GraphRequest
 */
public interface GraphRequestCallback {
    /**
     * Receives a GraphRequest.
     */
    void onGraphRequest(GraphRequest graphRequest);
}
