/*
 * Callback for a result that can succeed, be cancelled, or fail.
 */
package unnamed;

import com.facebook.FacebookException;

public interface ResultCallback2<RESULT> {
        void onSuccess(RESULT result);

        void onCancel();

        void onError(FacebookException error);

}
