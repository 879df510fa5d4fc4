/*
 * Contract for starting an access event and for removing a detachable from whoever tracks it.
 */
package unnamed;

import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;

public interface AccessEventListener {

    void onAccessEvent(BaseAccessEvent accessEvent);

    void removeDetachable(Detachable detachable);
}
