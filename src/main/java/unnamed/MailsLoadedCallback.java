/*
 * Callback that receives the loaded banner sections of the mail list.
 */
package unnamed;

import java.util.List;

public interface MailsLoadedCallback {

    void onMailsLoaded(List<BannerSection> sectionList);
}
