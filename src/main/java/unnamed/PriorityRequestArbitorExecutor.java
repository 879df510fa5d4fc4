/*
 * CommandExecutor that submits commands to the RequestArbitor for the stored context at a fixed
 * Priority. It runs composite commands on the calling thread after setting this executor on them.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.Priority;

public class PriorityRequestArbitorExecutor implements CommandExecutor {

    private final Priority priority;
    private final Context appContext;

    public PriorityRequestArbitorExecutor(Priority priority, Context appContext) {
        this.priority = priority;
        this.appContext = appContext;
    }

    @Override
    public <T> Future<T> submit(CommandResult<?, T> command) {
        return RequestArbitor.from(appContext).submit(command, priority);
    }

    @Override
    public Object executeComposite(Command command) {
        // The executor is set before execute, so any submission the composite makes through it
        // uses the same priority.
        command.setExecutor(this);
        return command.execute();
    }
}
