/*
 * Posts thread parameters to the threads remove path through ThreadPostCommand; the path
 * annotation is all this class adds.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ThreadPostBaseParams;

/**
 * Deletes threads for good (they were in the trash).
 */
@UrlPath(segments = {"api", "v1", "threads", "remove"})
public class RemoveThreadCommand extends ThreadPostCommand<ThreadPostBaseParams> {

    public RemoveThreadCommand(Context context, ThreadPostBaseParams params) {
        super(context, params);
    }
}
