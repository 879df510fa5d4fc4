package unnamed;

import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A view part whose expanded state can be saved to a Parcelable and restored later.
 *
 * @param <S> the saved state
 */
public interface SavableComponent<S extends Parcelable> {

    S saveState();

    void restoreState(@NonNull S state);

    void expand();

    void collapse();

    boolean isExpanded();

    void reset();

}
