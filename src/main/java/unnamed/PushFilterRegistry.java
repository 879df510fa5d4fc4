/*
 * Exposes one setter through which a loader hands over the push filter accessor.
 */
package unnamed;

import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;

/**
 * Takes the push filters once they are loaded.
 */
public interface PushFilterRegistry {

    void setFilterAccessor(FilterAccessor filterAccessor);
}
