/*
 * Base for progress dialogs that start one background task when first created. The message shown
 * comes from arguments built by createArguments, the task starts in onCreate through the
 * subclass's startTask, and getDataManager gives subclasses the data manager taken from the
 * activity on attach.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.StringRes;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;

public abstract class BaseDialogFragment2 extends BaseDialogFragment {

    private CommonDataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        // The request code is filled from the target request code only while it is still UNKNOWN,
        // and before super.onAttach runs.
        if (getRequestCode() == RequestCode.UNKNOWN) {
            setRequestCode(RequestCode.from(getTargetRequestCode()));
        }
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialogWrapper dialog = new ProgressDialogWrapper(getActivity());
        final int messageId = getArguments().getInt("message_id", -1);
        // The String overload of createArguments leaves "message_id" unset, so the -1 default
        // selects "message_text" instead.
        dialog.setMessage3(messageId != -1 ? getString(messageId) : getArguments().getString("message_text"));
        // Neither createArguments overload puts "cancelable", so unless a caller adds it the
        // dialog cannot be cancelled.
        setCancelable(getArguments().getBoolean("cancelable", false));
        return dialog.asDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the fragment is being recreated, so the task is not started a
        // second time.
        if (savedInstanceState == null) {
            startTask();
        }
    }

    public abstract void startTask();

    protected static Bundle createArguments(@StringRes int titleRes, @StringRes int messageRes) {
        final Bundle arguments = new Bundle();
        arguments.putInt("title", titleRes);
        arguments.putInt("message_id", messageRes);
        return arguments;
    }

    protected static Bundle createArguments(@StringRes int titleRes, String message) {
        final Bundle arguments = new Bundle();
        arguments.putInt("title", titleRes);
        arguments.putString("message_text", message);
        return arguments;
    }

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

}
