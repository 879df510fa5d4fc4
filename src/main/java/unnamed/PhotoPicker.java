/*
 * Starts a photo pick for a fragment, which reports through a PhotoCallback.
 */
package unnamed;

import android.support.v4.app.Fragment;

import java.io.Serializable;

public interface PhotoPicker extends Serializable {

	void getPhoto(Fragment targetFragment, PhotoCallback callBack);
}
