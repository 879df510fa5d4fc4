/*
 * Click listener that closes the activity given at construction, whichever view is clicked.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public class FinishActivityClickListener implements View.OnClickListener {

    private final Activity activity;

    public FinishActivityClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
