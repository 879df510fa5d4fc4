/*
 * Raises the platform's minimum scaling span to at least the app's own value. The constructor
 * looks up the framework's dimension id and the app's integer once, and getDimensionPixelSize
 * clamps only that id while passing every other id to the base class.
 */
package unnamed;

import android.content.res.Resources;

import tormail.mail.ru.R;

public class ScalingResources extends BaseResources {

	private int systemMinScalingSpanId = -1;
	private int minScalingSpan;

	public ScalingResources(Resources resources) {
		super (resources);
		systemMinScalingSpanId = Resources.getSystem().getIdentifier ("config_minScalingSpan", "dimen", "android");
		minScalingSpan = resources.getInteger (R.integer.minScalingSpan);
	}

	@Override
	public int getDimensionPixelSize (int id) throws Resources.NotFoundException {
		int result;
		if (systemMinScalingSpanId != -1 && id == systemMinScalingSpanId) {
			result = mResources.getDimensionPixelSize (systemMinScalingSpanId);
			// Clamps from below: a system value of 27 px with minScalingSpan 50 gives 50, while 60
			// stays 60. The app's integer is compared directly as pixels.
			if (result < minScalingSpan) {
				result = minScalingSpan;
			}
		} else {
			result = super.getDimensionPixelSize (id);
		}
		return result;
	}

}
