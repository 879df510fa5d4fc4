/*
 * Preview loader that adds only a constructor, passing the image stream to the base command as its
 * output target.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;

/**
 * Loads an image preview straight into an image stream.
 */
public class PreviewStreamCommand extends LoadPreviewCommand {

    public PreviewStreamCommand(ImageStreams.ImageStream stream, Context context, LoadPreviewCommand.Params params) {
        super(stream, context, params);
    }
}
