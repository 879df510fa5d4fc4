/*
 * Decodes an image file as a command. onExecute hands off to decodeBitmap, which reads path and
 * size from the BitmapParams given to the superclass and decodes the file through ImageResizer. A
 * null path skips decoding and yields a BitmapResult holding null. A decode memory failure is
 * rethrown as the exception built from the stored context.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import ru.pelraro.util.DecodeBitmapFileMemoryError;

public class LoadBitmapCommand extends CommandResult {


    private final Context context;

    @Override
    protected Object onExecute() {
        return decodeBitmap();
    }

    public LoadBitmapCommand(Context context, BitmapParams params) {
        super(params);
        this.context = context;
    }

    protected BitmapResult decodeBitmap() {
        Bitmap bitmap = null;
        if (((BitmapParams) getParams()).path != null) {
            try {
                // The single size value fills both size arguments.
                bitmap = ImageResizer.decodeFile(((BitmapParams) getParams()).path, ((BitmapParams) getParams()).size,
                        ((BitmapParams) getParams()).size, null);
            } catch (DecodeBitmapFileMemoryError.HolderException e) {
                // The HolderException is not rethrown itself; callers get the exception its
                // builder builds with the constructor's context.
                throw e.getBuilder().build(context);
            }
        }
        return new LoadBitmapCommand.BitmapResult(bitmap);
    }


    public static class BitmapResult {
        private final Bitmap bitmap;

        public BitmapResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public static class BitmapParams {

        private final int size;
        private final String path;

        public BitmapParams(int size, String path) {
            this.size = size;
            this.path = path;
        }
    }


}
