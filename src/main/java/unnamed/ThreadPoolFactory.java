/*
 * Creates an ExecutorService for a context and supplies the name of that pool.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public interface ThreadPoolFactory {

    ExecutorService create(Context context);

    String getPoolName();

}
