/*
 * Acts like ExcludedFoldersAdapter except that notifyListener does nothing and the itemListTag
 * argument is ignored.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class FolderMoveAdapter extends ExcludedFoldersAdapter {

    public FolderMoveAdapter(Context context, List<Long> idsExceptions, String itemListTag, FolderListListener listener) {
        super(context, idsExceptions, listener);
    }

    @Override
    public void notifyListener() {}
}
