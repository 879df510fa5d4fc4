/*
 * Posts the thread params to api/v1/threads/unspam, a path the UrlPath annotation gives the
 * ThreadPostCommand base; the class adds nothing else.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ThreadPostBaseParams;

/**
 * Marks threads as not spam; they go back to the folders given.
 */
@UrlPath(segments = {"api", "v1", "threads", "unspam"})
public class UnspamThreadCommand extends ThreadPostCommand<ThreadPostBaseParams> {

    public UnspamThreadCommand(Context context, ThreadPostBaseParams params) {
        super(context, params);
    }
}
