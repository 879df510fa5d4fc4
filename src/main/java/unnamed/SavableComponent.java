package unnamed;

import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A view part whose expanded state can be saved to a Parcelable and restored later.
 */
public interface SavableComponent {

    Parcelable saveState();

    void restoreState(@NonNull Parcelable state);

    void expand();

    void collapse();

    boolean isExpanded();

    void reset();

}
