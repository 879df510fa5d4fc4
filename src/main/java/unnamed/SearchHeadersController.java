/*
 * Search header presenter that keeps offlineOffset, the offset passed to the previous
 * loadMoreHeaders call. It uses that value to set the start and size of the next request. A
 * refresh zeroes it, an OK load result clears it through resetOffset, and it is saved in and
 * restored from the state bundle.
 */
package unnamed;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.GetMoreHeadersEvent;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.SearchManagerFactory;

public class SearchHeadersController extends MailHeadersPresenter<MailMessage, MailboxSearch> {

    private int offlineOffset;

    public SearchHeadersController(HeadersEventSource host, MailboxSearch search) {
        super(host, new SearchManagerFactory(), search, 100);
    }

    @Override
    public void loadMoreHeaders(int offset) {
        setOffset(offset);
        // Lowers the stored value when paging back, so it never exceeds the new offset.
        if(offlineOffset > offset) {
            offlineOffset = offset;
        }
        // Sends getOffset() - offlineOffset and getPageSize() + offlineOffset; for example, 200,
        // 100 and 100 give 100 and 200.
        getHost().onAccessEvent(new GetMoreHeadersEvent(getHost(), getDataFactory(), getOffset() - offlineOffset, getFolderId(), RequestInitiator.MANUAL, getPageSize() + offlineOffset));
        offlineOffset = offset;
    }

    @Override
    public void forceRefreshHeaders() {
        setOffset(0);
        resetOffset();
        super.forceRefreshHeaders();
    }

    void resetOffset() {
        offlineOffset = 0;
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putInt("extra_offline_offset", offlineOffset);
    }

    @Override
    public void restoreState(Bundle savedState) {
        super.restoreState(savedState);
        // Bundle.getInt returns 0 when the key is missing.
        offlineOffset = savedState.getInt("extra_offline_offset");
    }
}
