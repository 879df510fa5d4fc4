/*
 * Two-button dialog whose title and message come from either string resources or plain text, with
 * optional custom button labels. The newInstance factories fill the arguments through matching
 * createArguments overloads, and onCreateDialog reads them back, sending the buttons to
 * onPositiveClick and onNegativeClick.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import tormail.mail.ru.R;

public class TextDialogFragment extends BaseDialogFragment {

    public static TextDialogFragment newInstance(String title, String message) {
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(createArguments(title, message));
        return fragment;
    }

    public static TextDialogFragment newInstance(int titleRes, int messageRes) {
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(createArguments(titleRes, messageRes));
        return fragment;
    }

    /**
     * Passing 0 for okRes or cancelRes keeps the default label for that button.
     */
    public static TextDialogFragment newInstance(int titleRes, int messageRes, int okRes, int cancelRes) {
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(createArguments(titleRes, messageRes, okRes, cancelRes));
        return fragment;
    }

    /**
     * Stores text only, so the res keys read as 0 and resolveText falls back to these strings.
     */
    protected static Bundle createArguments(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_title", title);
        bundle.putString("extra_message", message);
        return bundle;
    }

    /**
     * Subclasses build on this bundle with their own keys, as DeleteFilterDialog does.
     */
    protected static Bundle createArguments(int titleRes, int messageRes) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_title_res", titleRes);
        bundle.putInt("extra_message_res", messageRes);
        return bundle;
    }

    protected static Bundle createArguments(int titleRes, int messageRes, int okRes, int cancelRes) {
        Bundle bundle = createArguments(titleRes, messageRes);
        bundle.putInt("extra_ok_res", okRes);
        bundle.putInt("extra_cancel_res", cancelRes);
        return bundle;
    }

    protected String getTitle() {
        return resolveText("extra_title", "extra_title_res");
    }

    protected String getMessage() {
        return resolveText("extra_message", "extra_message_res");
    }

    // A string resource id, when set, takes precedence over the plain text argument
    private String resolveText(String textKey, String resKey) {
        // A missing key reads as 0; newInstance("Title", "Msg") leaves "extra_title_res" unset, so
        // getTitle returns "Title".
        int textRes = getArguments().getInt(resKey);
        return textRes != 0 ? getString(textRes) : getArguments().getString(textKey);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CompatDialog.Builder builder = new CompatDialog.Builder(getActivity());
        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        int okRes = getArguments().getInt("extra_ok_res");
        // A missing or zero label id falls back to R.string.ok here and R.string.cancel below, so
        // the two-argument factories get the default labels.
        if (okRes == 0) {
            okRes = R.string.ok;
        }
        builder.setPositiveButton(okRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClick();
            }
        });
        int noRes = getArguments().getInt("extra_cancel_res");
        if (noRes == 0) {
            noRes = R.string.cancel;
        }
        builder.setNegativeButton(noRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegativeClick();
            }
        });
        builder.setFullWidth();
        return builder.createDialog().asDialog();
    }

}
