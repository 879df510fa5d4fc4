/*
 * Picks a photo by starting MediaBrowserActivity for a result from the target fragment, with
 * selection limited to one item.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.RequestCode;

public class GalleryPhotoPicker implements PhotoPicker {

	/**
	 * Needed because PhotoPicker extends Serializable.
	 */
	private static final long serialVersionUID = 6522352438550046144L;

	@Override
	public void getPhoto(Fragment targetFragment, PhotoCallback callback) {
		GalleryBaseFragment.GalleryParams params = new GalleryBaseFragment.GalleryParams(false, true);
		Intent intent = new Intent(targetFragment.getActivity(), MediaBrowserActivity.class);
		intent.putExtra("EXT_SELECTION_COUNT", 1);
		// The cast makes Java choose the Serializable overload of putExtra.
		intent.putExtra("GALLERY_SHOW_EXTRA_PARAMS", (Serializable) params);
		// The chosen file comes back to targetFragment's onActivityResult under this request code.
		targetFragment.startActivityForResult(intent, RequestCode.FILE_FROM_GALLERY_BROWSER.id());
	}
}
