/*
 * Long-click listener that copies a fixed string to the system clipboard under a labelled clip,
 * then shows a short toast confirming the copy. copyToClipboard is public, so the same copy and
 * toast can run without a long click.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.Toast;

import tormail.mail.ru.R;

public class ClipboardCopyListener implements View.OnLongClickListener {

    @StringRes
    private final int labelRes;
    private final String text;
    @StringRes
    private final int toastRes;

    /**
     * Uses the default copied-to-clipboard message for the toast.
     */
    public ClipboardCopyListener(@StringRes int labelRes, String text) {
        this(labelRes, text, R.string.copied_to_clipboard_toast);
    }

    public ClipboardCopyListener(@StringRes int labelRes, String text, @StringRes int toastRes) {
        this.labelRes = labelRes;
        this.text = text;
        this.toastRes = toastRes;
    }

    @Override
    public boolean onLongClick(View view) {
        copyToClipboard(view.getContext());
        // Returning true consumes the long click, so no further long-click handling runs for the
        // view.
        return true;
    }

    public void copyToClipboard(Context context) {
        putTextInClipboard(context);
        showCopiedToast(context);
    }

    private void putTextInClipboard(Context context) {
        // The label is resolved from its string resource on each copy; the clip is typed
        // text/plain with the stored text as its single item.
        ClipData clipData = new ClipData(context.getString(labelRes), new String[]{"text/plain"}, new ClipData.Item(text));
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(clipData);
    }

    private void showCopiedToast(Context context) {
        Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show();
    }
}
