/*
 * Sorts push filter entities into lists keyed by filter type, using itself as a
 * commons-collections Closure that IterableUtils.forEach calls once per entity.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;

import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

public class PushFilterGrouper implements Closure {
    private final List<PushFilterEntity> entities;
    private final Map<PushFilter.Type, List<PushFilterEntity>> entitiesByType;

    public PushFilterGrouper(List<PushFilterEntity> el) {
        entities = el;
        entitiesByType = new HashMap<>();
        // Every type gets an empty list up front, so the result has a key for each type and
        // groupEntity finds a list for any non-null type.
        for (PushFilter.Type type : PushFilter.Type.values()) {
            entitiesByType.put(type, new ArrayList<PushFilterEntity>());
        }
    }

    public void groupEntity(PushFilterEntity e) {
        entitiesByType.get(e.getFilterType()).add(e);
    }

    public Map<PushFilter.Type, List<PushFilterEntity>> groupByType() {
        // Lists are appended to, never reset, so a second call adds every entity again.
        IterableUtils.forEach(entities, this);
        return entitiesByType;
    }

    @Override
    public void execute(Object input) {
        groupEntity((PushFilterEntity) input);
    }
}
