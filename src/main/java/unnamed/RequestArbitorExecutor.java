/*
 * CommandExecutor that submits commands to the RequestArbitor for the application context without
 * a priority, and executes composites directly on the calling thread.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class RequestArbitorExecutor implements CommandExecutor {

    private final Context appContext;

    public RequestArbitorExecutor(Context appContext) {
        // Keeps only the application context, so the arbitor lookup never depends on a
        // shorter-lived context.
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    public <T> Future<T> submit(CommandResult<?, T> command) {
        return requestArbitor().submit(command);
    }

    private RequestArbitor requestArbitor() {
        return RequestArbitor.from(appContext);
    }

    @Override
    public Object executeComposite(Command command) {
        // Unlike the priority executor, this one does not set itself on the command before
        // executing it.
        return command.execute();
    }
}
