/*
 * Plate state whose reactivation also sets the shown count back to zero before saving.
 */
package unnamed;

import android.content.Context;

public class ResettablePlate extends PlateState {
    public ResettablePlate(Context context, String criteria) {
        super(context, criteria);
    }

    @Override
    public void reactivate() {
        setTimesShown(0);
        super.reactivate();
    }
}
