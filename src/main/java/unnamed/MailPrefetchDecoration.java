/*
 * An item decoration used only for its draw callback. On each draw it collects the mail ids of the
 * visible rows and asks the data manager to prefetch their contents.
 */
package unnamed;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MailPrefetchDecoration extends RecyclerView.ItemDecoration {

    private boolean prefetchDone;
    private CommonDataManager dataManager;
    private MailsAbstractFragment.MailIdCollector idCollector;

    public MailPrefetchDecoration(CommonDataManager dataManager) {
        this.dataManager = dataManager;
        this.idCollector = new MailsAbstractFragment.MailIdCollector();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        if (prefetchDone) {
            return;
        }

        List<String> mailIds = idCollector.collectMailIds(parent);

        // An empty list leaves prefetchDone false, so the next draw tries again; after one
        // non-empty batch, later draws return at once.
        if (!mailIds.isEmpty()) {
            dataManager.prefetchMailContents(mailIds);
            prefetchDone = true;
        }

    }
}
