/*
 * Prepares an avatar image by asking ImageResizeUtils.Compressor to fit the source within maxSize,
 * then decodes either the compressed file or the untouched source into a BitmapDrawable with its
 * EXIF orientation. The compressor status picks the path: COMPRESSED reads the compressed file,
 * NO_NEED_COMPRESS reads the original source, and any other status becomes an ERROR carrying a
 * DetailErrorCode. resizeStatus and compressedPath are fields set during resizeAvatar and read
 * afterwards by buildErrorStatus and buildResultFromStream, so both helpers depend on resizeAvatar
 * having run first.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class AvatarResizeCommand extends CommandResult<AvatarResizeCommand.ResizeParams, CommandStatus<?>> {

    private final Context context;
    /**
     * Set only when compression succeeded; it is passed to ResizedImage as its path, so a
     * NO_NEED_COMPRESS result carries a null path.
     */
    private String compressedPath;
    private ImageResizeUtils.Status resizeStatus;
    private ChangeAvatarCommand.DetailErrorCode errorCode;

    @Override
    protected CommandStatus<?> onExecute() {
        return resizeAvatar();
    }

    public AvatarResizeCommand(Context context, ResizeParams params) {
        super(params);
        this.context = context;
    }

    protected CommandStatus<?> resizeAvatar() {
        ImageResizeUtils.Compressor compressor = new ImageResizeUtils.Compressor(getParams().source);
        resizeStatus = compressor.compress(context, getParams().maxSize);
        CommandStatus<?> status;
        if (resizeStatus.equals(ImageResizeUtils.Status.COMPRESSED)) {
            compressedPath = compressor.getCompressedPath();
            // A COMPRESSED status with no path is treated as a failure; since COMPRESSED matches
            // neither specific case in buildErrorStatus, it is reported as
            // AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED.
            if (compressedPath != null) {
                status = buildResultFromStream(new FileInputStreamWrapper(compressedPath));
            } else {
                status = buildErrorStatus();
            }
        } else if (resizeStatus.equals(ImageResizeUtils.Status.NO_NEED_COMPRESS)) {
            status = buildResultFromStream(getParams().source);
        } else {
            status = buildErrorStatus();
        }
        return status;
    }

    /**
     * Maps the stored resizeStatus to an error code: IMAGE_SIZE_TOO_SMALL gives PHOTO_TOO_SMALL,
     * CANT_OPEN_SOURCE_FILE gives UNKNOWN_FORMAT, and every other status gives
     * AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED.
     */
    protected CommandStatus<?> buildErrorStatus() {
        if (resizeStatus.equals(ImageResizeUtils.Status.IMAGE_SIZE_TOO_SMALL)){
            errorCode = ChangeAvatarCommand.DetailErrorCode.PHOTO_TOO_SMALL;
        } else if (resizeStatus.equals(ImageResizeUtils.Status.CANT_OPEN_SOURCE_FILE)){
            errorCode = ChangeAvatarCommand.DetailErrorCode.UNKNOWN_FORMAT;
        } else {
            errorCode = ChangeAvatarCommand.DetailErrorCode.AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED;
        }
        return errorCode != null ? new CommandStatus.ERROR<ChangeAvatarCommand.DetailErrorCode>(errorCode)
                : new CommandStatus.ERROR<ChangeAvatarCommand.DetailErrorCode>();
    }

    /**
     * Opens, decodes and closes the stream within one call. The finally block closes the stream
     * whether decoding succeeded or not. Only FileNotFoundException is turned into an ERROR
     * result; runtime exceptions from decoding reach the caller.
     */
    private CommandStatus<?> buildResultFromStream(InputStreamWrapper source) {
        InputStream stream = null;
        try {
            stream = source.openInputStream(context);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(stream));
            // The orientation is read from the source's file path, not from the decoded stream.
            final int exifOrientation = ImageResizeUtils.getExifOrientation(source.getFilePath());
            return new CommandStatus.OK<ResizedImage>(new ResizedImage(
                    drawable,
                    compressedPath,
                    exifOrientation, source));
        } catch (FileNotFoundException e) {
            return new CommandStatus.ERROR<FileNotFoundException>(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Input of the command: the image source and the size limit handed to the compressor.
     */
    public static class ResizeParams {

        private final InputStreamWrapper source;
        private final int maxSize;

        public ResizeParams(InputStreamWrapper source, int maxSize) {
            this.source = source;
            this.maxSize = maxSize;
        }
    }

    /**
     * Payload of the OK result: the decoded drawable, the compressed path (null when no
     * compression was done), the EXIF orientation and the source it was read from.
     */
    public static class ResizedImage {

        private final Drawable drawable;
        private final String path;
        private final int orientation;
        private final InputStreamWrapper source;

        public ResizedImage(Drawable drawable, String compressedPath, int exifOrientation, InputStreamWrapper source) {
            this.drawable = drawable;
            this.path = compressedPath;
            this.orientation = exifOrientation;
            this.source = source;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public String getPath() {
            return path;
        }

        public int getOrientation() {
            return orientation;
        }
    }
}
