/*
 * Lists the sources an attachment can be picked from, plus attaching from a returned result
 * intent.
 */
package unnamed;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.Serializable;

public interface AttachOptions {
    void openGallery(Serializable selectedItems);

    void openCamera();

    void openFileBrowser();

    void openExternalApp();

    void openCloud();

    void attachFromIntent(@Nullable Intent data);
}
