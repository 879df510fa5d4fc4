/*
 * Static factories for the show counters of the two contact-permission plates, plus a reset that
 * reopens every listed plate.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.mailbox.content.PlateType;

public abstract class PlateCounters {

    /**
     * The counter and the plate state of each plate are built from the same key string.
     */
    public static ShowCounter createAutocompleteCounter(Context context) {
        return new ShowCounter.LegacyShowCounter(context, "autocomplete_contact_permissions_plate",
                "autocomplete_contact_permissions_plate", 0, 5);
    }

    private static PlateState createAutocompletePlateState(Context context) {
        return new ResettablePlate(context, "autocomplete_contact_permissions_plate");
    }

    public static ShowCounter createAddressbookCounter(Context context) {
        return new ShowCounter.LegacyShowCounter(context, "addressbook_contact_permissions_plate",
                "addressbook_contact_permissions_plate", 0, 5);
    }

    private static PlateState createAddressbookPlateState(Context context) {
        return new ResettablePlate(context, "addressbook_contact_permissions_plate");
    }

    /**
     * Builds one state for each of thirteen plates, two here and eleven from PlateType, then
     * reactivates each one, which clears its closed flag and saves it. The two ResettablePlate
     * states also get their shown counts set back to zero.
     */
    public static void resetAllPlates(Context context) {
        PlateState[] states = {
                createAutocompletePlateState(context),
                createAddressbookPlateState(context),
                PlateType.PERMISSION_CONTACTS.createCounterUpdater(context),
                PlateType.ADD_GOOGLE.createCounterUpdater(context),
                PlateType.ADD_MAILBOX.createCounterUpdater(context),
                PlateType.THREADS.createCounterUpdater(context),
                PlateType.RATE_APP.createCounterUpdater(context),
                PlateType.TRY_BETA.createCounterUpdater(context),
                PlateType.FACEBOOK_APP.createCounterUpdater(context),
                PlateType.GPLUS_APP.createCounterUpdater(context),
                PlateType.SHARE_UNIFIED.createCounterUpdater(context),
                PlateType.INVITE_FB.createCounterUpdater(context),
                PlateType.INVITE_ANDROID.createCounterUpdater(context)
        };
        // Each state reads its stored values when it is built, so reactivate writes them back
        // unchanged apart from the fields it resets.
        for (PlateState state : states) {
            state.reactivate();
        }
    }
}
