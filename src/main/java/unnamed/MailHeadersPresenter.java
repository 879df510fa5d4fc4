/*
 * Turns header-list requests into access events posted to the host fragment. Each event carries
 * the data factory, the folder id and a paging window. The offset is the shared state:
 * loadMoreHeaders sets it, refresh and load-more start from it, and update and check-more cover
 * offset plus page size items. The offset is saved to a Bundle under "extra_position" and restored
 * from it.
 */
package unnamed;

import android.os.Bundle;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.CheckMoreEvent;
import ru.pelraro.fragments.mailbox.GetMoreHeadersEvent;
import ru.pelraro.fragments.mailbox.RefreshMailHeadersEvent;
import ru.pelraro.fragments.mailbox.UpdateHeadersEvent;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;

public class MailHeadersPresenter<T extends MailItem<?>, ID extends Serializable>
        implements HeadersController {

    private final EntityManagerFactory<T, ID> dataFactory;
    private final HeadersEventSource host;
    private final ID folderId;

    /**
     * Page size, 60 unless given in the second constructor.
     */
    private int pageSize = 60;
    /**
     * Start of the current window. It is changed by loadMoreHeaders, setOffset and restoreState.
     */
    private int offset;

    public MailHeadersPresenter(HeadersEventSource host, EntityManagerFactory<T, ID> dataFactory, ID folderId) {
        this.host = host;
        this.dataFactory = dataFactory;
        this.folderId = folderId;
    }

    public MailHeadersPresenter(HeadersEventSource host, EntityManagerFactory<T, ID> dataFactory, ID folderId, int pageSize) {
        this(host, dataFactory, folderId);
        this.pageSize = pageSize;
    }

    protected EntityManagerFactory<T, ID> getDataFactory() {
        return dataFactory;
    }


    @Override
    public void updateHeaders() {
        // Example: offset 120 with page size 60 updates through item 180.
        host.onAccessEvent(new UpdateHeadersEvent<>(host, getDataFactory(), folderId, getOffset() + getPageSize()));
    }

    @Override
    public void loadMoreHeaders(int offset) {
        // The new offset is stored before the event is built, so later refresh calls reuse it.
        this.offset = offset;
        host.onAccessEvent(new GetMoreHeadersEvent<>(host, getDataFactory(), getOffset(),
                folderId, RequestInitiator.MANUAL, getPageSize()));
    }

    @Override
    public void refreshHeaders() {
        host.onAccessEvent(new RefreshMailHeadersEvent<>(host, getDataFactory(), getOffset(),
                folderId, RequestInitiator.STANDARD, getPageSize()));
    }

    @Override
    public void forceRefreshHeaders() {
        // Same request as refreshHeaders, but marked as a manual request instead of standard.
        host.onAccessEvent(new RefreshMailHeadersEvent<>(host, getDataFactory(), getOffset(),
                folderId, RequestInitiator.MANUAL, getPageSize()));
    }

    @Override
    public void checkForMore() {
        // Checks for more beyond the loaded window, e.g. past offset 0 plus 60 on the first page.
        host.onAccessEvent(new CheckMoreEvent<>(host, getDataFactory(), getFolderId(), getOffset() + getPageSize()));
    }

    HeadersEventSource getHost() {
        return host;
    }

    ID getFolderId() {
        return folderId;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    int getOffset() {
        return offset;
    }

    int getPageSize() {
        return pageSize;
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt("extra_position", offset);
    }

    @Override
    public void restoreState(Bundle state) {
        // getInt gives 0 when the key is missing, which resets to the first page.
        offset = state.getInt("extra_position");
    }
}
