/*
 * Base for dialogs that, when attached to an activity, look up the CommonDataManager for that
 * activity and keep it in a private field.
 */
package unnamed;

import android.app.Activity;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class BaseDataManagerDialog extends BaseDialogFragment {

    private CommonDataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
