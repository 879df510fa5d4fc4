/*
 * Ties an emoji popup to an anchor view and its soft keyboard and routes emoji and backspace input
 * into the focused EditText. attachTo must run before the popup can appear; show calls made
 * earlier set showPending, and attachTo replays them. show either waits for the anchor to reach a
 * window, shows over an open keyboard, or focuses the EditText and asks for a deferred show.
 * toggle hands back to the system keyboard by swapping the popup's event listener, so the keyboard
 * opening closes the popup, and dismiss swaps it back. A VisibilityListener hears each show and
 * hide, and the shown flag survives through saveState and restoreState.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import unnamed.BackspaceListener;
import unnamed.Emoji;
import unnamed.EmojiListener;
import unnamed.EmojiPopup;
import unnamed.EmojiconResources;

/**
 * Emoji键盘委托类
 */
public class EmojiconPopupDelegate {
    private EmojiPopup popup;
    private Context context;
    private InputMethodManager inputMethodManager;
    private View anchorView;
    /**
     * Set when a show is requested while the popup is missing or already showing; isShowing
     * reports it while no popup exists, and show or dismiss clears it.
     */
    private boolean showPending;
    private EditText editText;

    /**
     * Created on the thread that builds this delegate; the keyboard result receiver posts its
     * callbacks there.
     */
    private Handler handler = new Handler();

    @Nullable
    private VisibilityListener visibilityListener;
    @Nullable
    private EmojiPopup.SoftKeyboardListener keyboardListener;

    public void setKeyboardListener(EmojiPopup.SoftKeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    /**
     * 贴附在某个view
     */
    public void attachTo(View anchorView) {
        // The themed context is created before the popup so the popup is built with the emoji
        // theme.
        context = createThemedContext(anchorView.getContext());
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.anchorView = anchorView;
        popup = new EmojiPopup(anchorView, context);
        popup.setOnDismissListener(new DismissListener());
        popup.setPopupEventListener(new PopupDismissListener());
        popup.setEmojiListener(new EmojiInsertListener());
        popup.setBackspaceListener(new BackspaceHandler());
        popup.setSoftKeyboardListener(new SoftKeyboardHandler());
        popup.initialize();
        if (showPending) {
            show();
        }
    }

    /**
     * 创建带Emoji主题的Context
     */
    private Context createThemedContext(Context context) {
        // Reads the emojiconTheme attribute from the caller's theme, using the default emoji style
        // when the theme does not set it; the array is recycled once the id is read.
        TypedArray typedArray = context.obtainStyledAttributes(null, new int[]{EmojiconResources.attr.emojiconTheme});
        int emojiconTheme = typedArray.getResourceId(0, EmojiconResources.style.Emojicon_DefaultTheme);
        typedArray.recycle();
        return new ContextThemeWrapper(context, emojiconTheme);
    }

    public void release() {
        inputMethodManager = null;
        dismiss();
        if (popup != null) {
            popup.release();
            popup = null;
        }
        context = null;
        editText = null;
        anchorView = null;
    }

    public void saveState(Bundle bundle) {
        // isShowing counts a pending show, so a show requested before attach is saved as shown.
        bundle.putBoolean("key_emoji_popup_shown", isShowing());
    }

    public void restoreState(Bundle bundle) {
        // Bundles without the key leave the current state untouched.
        if (bundle.containsKey("key_emoji_popup_shown")) {
            if (bundle.getBoolean("key_emoji_popup_shown")) {
                show();
            } else {
                dismiss();
            }
        }
    }

    /**
     * 显示Emoji弹出框
     */
    public void show() {
        // Without a popup, or while it is already showing, only the pending flag is set, and
        // listeners are told once rather than on every call.
        if (popup == null || popup.isShowing()) {
            if (!showPending) {
                showPending = true;
                notifyShown();
            }
        } else if (anchorView.getWindowToken() == null) {
            anchorView.addOnAttachStateChangeListener(new AttachStateListener());
        } else {
            if (popup.isKeyboardOpen()) {
                popup.showAtBottom();
            } else {
                // With the keyboard closed, the EditText is made focusable and focused before the
                // popup is asked for a deferred bottom show.
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                popup.showAtBottomPending();
            }
            showPending = false;
            notifyShown();
        }
    }

    /**
     * 隐藏Emoji弹出框
     */
    public void dismiss() {
        if (popup != null) {
            // Restores the default event listener, undoing the one set after toggle, so a keyboard
            // close dismisses the popup again.
            popup.setPopupEventListener(new PopupDismissListener());
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            notifyHidden();
        } else if (showPending) {
            showPending = false;
            notifyHidden();
        }
    }

    private void notifyShown() {
        if (visibilityListener != null) {
            visibilityListener.onShow();
        }
    }

    private void notifyHidden() {
        if (visibilityListener != null) {
            visibilityListener.onHide();
        }
    }

    public boolean isShowing() {
        return popup != null ? popup.isShowing() : showPending;
    }

    /**
     * 开关
     */
    public void toggle() {
        if (!isShowing()) {
            show();
        } else {
            EditText editText = findFocusedEditText();
            // Falls back to a plain dismiss when there is no popup, the popup reports it cannot
            // give way to the keyboard, or no EditText has focus.
            if (popup == null || !popup.canShowKeyboard() || editText == null) {
                dismiss();
            } else {
                // The final result arrives later through the receiver; false here means the
                // request was refused at once.
                boolean shown = inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT,
                        new NativeKbdShowResultReceiver());
                if (!shown) {
                    dismiss();
                }
            }
        }
    }

    /**
     * 查找当前聚焦的输入框
     */
    @Nullable
    public EditText findFocusedEditText() {
        View view = anchorView != null ? anchorView.findFocus() : null;
        return view instanceof EditText ? (EditText) view : null;
    }

    /**
     * 接收软键盘显示结果
     */
    class NativeKbdShowResultReceiver extends ResultReceiver {

        public NativeKbdShowResultReceiver() {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // On RESULT_SHOWN the popup stays up until the keyboard reports itself open; any other
            // result code dismisses it right away.
            switch (resultCode) {
                case InputMethodManager.RESULT_SHOWN:
                    popup.setPopupEventListener(new KeyboardDismissListener());
                    break;
                default:
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Active only while handing over to the system keyboard: it closes the popup once the keyboard
     * opens.
     */
    class KeyboardDismissListener implements EmojiPopup.PopupEventListener {

        private KeyboardDismissListener() {}

        @Override
        public void onKeyboardOpened(int keyboardHeight) {
            dismiss();
        }

        @Override
        public void onKeyboardClosed() {

        }

    }

    /**
     * Default listener: closing the keyboard closes the popup.
     */
    class PopupDismissListener implements EmojiPopup.PopupEventListener {

        private PopupDismissListener() {}

        @Override
        public void onKeyboardOpened(int keyboardHeight) {
        }

        @Override
        public void onKeyboardClosed() {
            dismiss();
        }
    }

    /**
     * 等待锚点View附加到窗口后再显示
     */
    class AttachStateListener implements View.OnAttachStateChangeListener {

        private AttachStateListener() {}

        @Override
        public void onViewAttachedToWindow(View view) {
            // Removing itself first makes the listener fire once per pending show.
            view.removeOnAttachStateChangeListener(this);
            show();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            view.removeOnAttachStateChangeListener(this);
        }
    }

    class DismissListener implements PopupWindow.OnDismissListener {

        private DismissListener() {}

        @Override
        public void onDismiss() {
            // Runs whenever the popup window closes, so listeners hear of hides that were not
            // started by dismiss.
            notifyHidden();
        }
    }

    class EmojiInsertListener implements EmojiListener {

        private EmojiInsertListener() {}

        @Override
        public void onEmojiSelected(Emoji emoji) {
            EditText editText = findFocusedEditText();
            if (editText != null) {
                String emojiStr = emoji.toString();
                // A missing selection reads as -1 and is clamped to 0, and min and max order a
                // reversed selection; selection 5..2 replaces the range 2..5 with the emoji text.
                int start = Math.max(editText.getSelectionStart(), 0);
                int end = Math.max(editText.getSelectionEnd(), 0);
                editText.getText().replace(Math.min(start, end), Math.max(start, end), emojiStr, 0, emojiStr.length());
            }
        }
    }

    class BackspaceHandler implements BackspaceListener {

        private BackspaceHandler() {}

        @Override
        public void onBackspace(View clickedView) {
            EditText editText = findFocusedEditText();
            if (editText != null) {
                // Builds a key-down DEL event flagged as coming from a soft keyboard, so the
                // EditText deletes as if the key were typed.
                KeyEvent event = new KeyEvent(0L, 0L, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                editText.dispatchKeyEvent(event);
            }
        }
    }

    class SoftKeyboardHandler implements EmojiPopup.SoftKeyboardListener {

        private SoftKeyboardHandler() {}

        @Override
        public void onSoftKeyboardHeightChanged(int keyboardHeight) {
            // Forwards popup keyboard height changes to the caller's listener when one is set.
            if (keyboardListener != null) {
                keyboardListener.onSoftKeyboardHeightChanged(keyboardHeight);
            }
        }
    }

    /**
     * 弹出框消失/显示监听
     */
    public interface VisibilityListener {
        /**
         * 显示时回调
         */
        void onShow();

        /**
         * 消失时回调
         */
        void onHide();
    }
}
