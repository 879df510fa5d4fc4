/*
 * Contract for anything that supplies an ImmerseEffect to its callers.
 */
package unnamed;

import ru.pelraro.util.immerse.ImmerseEffect;

public interface ImmerseEffectProvider {

    ImmerseEffect getImmerseEffect();
}
