/*
 * RequestArbitor that refuses to enqueue single commands or simultaneous groups from any thread
 * but the main looper's, then delegates to the parent.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class MainThreadRequestArbitor extends RequestArbitor {

    public MainThreadRequestArbitor(Context appContext, ThreadPoolFactory... threadPoolFactories) {
        super(appContext, threadPoolFactories);
    }

    @Override
    public void enqueue(CommandResult command, CommandCompleteCallback callback) {
        checkMainThread();
        super.enqueue(command, callback);
    }

    @Override
    public void enqueue(SimultaneousCommandGroup commandGroup, CommandCompleteCallback callback, SingleCompletionListener listener) {
        checkMainThread();
        super.enqueue(commandGroup, callback, listener);
    }

    // Tasks may only be added from the UI thread
    private void checkMainThread() {
        // Any other thread gets an IllegalStateException before anything is enqueued.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("RequestArbitor.addTask() should be called only from UI thread");
        }
    }

}
