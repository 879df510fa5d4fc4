/*
 * Single-method contract for anything that sends an ad-related report given an Android context.
 */
package unnamed;

import android.content.Context;

public interface AdReporter {

    void report(Context context);
}
