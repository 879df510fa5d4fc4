/*
 * Contract that turns an incoming Intent into the NewMailParameters for a new mail.
 */
package unnamed;

import android.content.Intent;

import ru.pelraro.share.NewMailParameters;

public interface IntentProcessor {

    NewMailParameters process(Intent intent);

}
