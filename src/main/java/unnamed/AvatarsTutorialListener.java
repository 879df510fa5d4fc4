/*
 * Callback for when the tutorial avatars are shown or hidden.
 */
package unnamed;

import ru.pelraro.fragments.view.EditModeTutorialView;

public interface AvatarsTutorialListener {
	void onAvatarsShown(EditModeTutorialView.AvatarsParams params);
	void onAvatarsHidden(EditModeTutorialView.AvatarsParams params);
}
