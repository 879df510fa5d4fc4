/*
 * Spinner adapter with one fixed entry, "Android " plus the release string of the running system,
 * e.g. "Android 9"; the drop-down uses the platform's standard spinner rows.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

/**
 * Spinner entries naming the platform the app runs on.
 */
public class PlatformAdapter extends ArrayAdapter<String> {

    public PlatformAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item,
                new String[]{"Android " + Build.VERSION.RELEASE});
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
