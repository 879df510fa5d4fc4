/*
 * Feature check that reports enabled for every context, ignoring its argument.
 */
package unnamed;

import android.content.Context;

public class Features {
	public static boolean isEnabled(Context context) {
		return true;
	}
}
