/*
 * Turns a file into a URI that can be handed to other apps, preferring the FileProvider content
 * URI.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

public class UriUtils {

    private UriUtils() {
    }

    /**
     * A content URI for the file that other apps may read, through the app's file provider
     * (authority: the package name + ".fileprovider"); a file URI when the provider doesn't cover
     * the file.
     */
    public static Uri fileToUri(Context context, java.io.File file) {
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; that is the case the catch turns into a file URI.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }
}
