/*
 * Two-way lookup between ids and values; lookup by id may return null.
 */
package unnamed;

import android.support.annotation.Nullable;

public interface KeyedStore<ID, V> {

    @Nullable
    V valueFor(ID id);
    ID idFor(V value);

}
