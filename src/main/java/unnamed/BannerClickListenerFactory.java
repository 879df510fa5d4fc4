/*
 * Creates the click listener to attach for a given advertising banner.
 */
package unnamed;

import android.view.View;

import ru.pelraro.mailbox.content.AdvertisingBanner;

public interface BannerClickListenerFactory {
    View.OnClickListener createClickListener(AdvertisingBanner banner);
}
