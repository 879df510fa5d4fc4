package unnamed;

import android.app.Activity;

public class CastUtils {

    private CastUtils() {
    }

    /**
     * The activity as the interface its fragment needs; fails with a message naming both when
     * the activity doesn't implement it.
     */
    public static <T> T castTo(Activity activity, Class<T> type) {
        if (!type.isInstance(activity)) {
            throw new ClassCastException(activity + " must implement " + type.getName());
        }
        return type.cast(activity);
    }
}
