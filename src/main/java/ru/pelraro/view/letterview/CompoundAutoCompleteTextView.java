/*
 * Provides an AutoCompleteTextView whose input connection turns a one-character backward delete
 * into DEL key-down and key-up events sent to the view. When the hint is empty, it seeds the text
 * with a zero-width space and places the cursor after it. onCreateInputConnection chooses what to
 * wrap. If the default input method is enabled and is not a system app, the widget's own
 * connection is wrapped. Otherwise a BaseInputConnection that edits the widget's text directly is
 * wrapped, and before committing it moves the cursor to the end of a one-character text.
 */
package ru.pelraro.view.letterview;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CompoundAutoCompleteTextView")
public class CompoundAutoCompleteTextView extends AutoCompleteTextView {

    private static final Log log = Log.getLog(CompoundAutoCompleteTextView.class);

    public CompoundAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public CompoundAutoCompleteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public CompoundAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Seeds the field with one zero-width space and puts the cursor after it, so the field is
        // not empty while it looks empty. This is done only when there is no hint, because any
        // text hides the hint.
        if (TextUtils.isEmpty(getHint())) {
            log.d("Using invisible symbol");
            setText(String.valueOf('\u200B'));
            setSelection(1);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(@NotNull EditorInfo editorInfo) {
        InputConnection inputConnection;

        if (isCustomKeyboardUsed()) {
            log.d("Custom kbd used");
            inputConnection = new CustomInputConnectionWrapper(this, super.onCreateInputConnection(editorInfo), true);
        } else {
            log.d("Native kbd used");
            // The returned connection is discarded. The call stays because TextView fills in
            // editorInfo here, such as input type, IME options and initial selection.
            super.onCreateInputConnection(editorInfo);
            inputConnection = new CustomInputConnectionWrapper(this, new NativeImeInputConnection(), true);
        }

        return inputConnection;
    }

    /**
     * Returns true only when an enabled input method has the id stored as the default in secure
     * settings and its app lacks FLAG_SYSTEM. The default id is read from settings again for every
     * enabled method. A null setting never matches, so the result is then false.
     */
    private boolean isCustomKeyboardUsed() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        List<InputMethodInfo> enabledKeyboardsList = inputMethodManager.getEnabledInputMethodList();

        boolean result = false;

        for (InputMethodInfo inputMethodInfo : enabledKeyboardsList) {
            if (inputMethodInfo.getId().equals(getDefaultKeyboardName())) {
                // Only a non-system keyboard counts as custom
                if ((inputMethodInfo.getServiceInfo().applicationInfo.flags & (
                        ApplicationInfo.FLAG_SYSTEM
                )) == 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Settings.Secure.getString returns null when the setting is unset, and callers compare
     * against that value as is.
     */
    private String getDefaultKeyboardName() {
        String settingsKeyName = Settings.Secure.DEFAULT_INPUT_METHOD;

        ContentResolver contentResolver = getContext().getContentResolver();
        String value = Settings.Secure.getString(contentResolver, settingsKeyName);
        log.d(String.format("CompoundAutoCompleteTextView.getDefaultKbdName() = %s", value));
        return value;
    }

    /**
     * Connection used for system keyboards. Because fullEditor is true and getEditable returns the
     * view's own text, edits land directly in the widget instead of a private buffer.
     */
    class NativeImeInputConnection extends BaseInputConnection {

        public NativeImeInputConnection() {
            super(CompoundAutoCompleteTextView.this, true);
        }

        @Override
        public Editable getEditable() {
            Editable editable = CompoundAutoCompleteTextView.this.getEditableText();
            log.d(String.format("NativeImeInputConnection.getEditable() = %s", editable));
            return editable;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            log.d(String.format("NativeImeInputConnection.commitText(%s, %d)", text, newCursorPosition));
            Editable editable = CompoundAutoCompleteTextView.this.getEditableText();
            if (editable.length() == 1) {
                // Only the invisible symbol is present: move the cursor to the end before committing
                log.d(String.format("Selection.setSelection(%s, %d)", editable, editable.length()));
                Selection.setSelection(editable, editable.length());
            }
            // Example: a one-character text with the cursor at 0 and "a" committed gives that
            // character followed by "a", not "a" before it. The check uses the length only,
            // whatever the character is.
            return super.commitText(text, newCursorPosition);
        }
    }

    /**
     * Holds the view through a WeakReference so the connection does not keep it reachable. If the
     * view is gone, a backspace is still reported as handled but no event is sent.
     */
    static class CustomInputConnectionWrapper extends InputConnectionWrapper {

        private final WeakReference<EditText> textRef;

        public CustomInputConnectionWrapper(EditText editText, InputConnection target, boolean mutable) {
            super(target, mutable);
            this.textRef = new WeakReference<EditText>(editText);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            log.d(String.format("CustomInputConnectionWrapper.deleteSurroundingText(%d, %d)", beforeLength, afterLength));
            // A delete of exactly one character before the cursor and none after is treated as a
            // backspace. It is replaced by key events so the view's key handling, such as an
            // OnKeyListener, sees KEYCODE_DEL. Any other lengths go to the wrapped connection.
            if (isBackspaceSequence(beforeLength, afterLength)) {
                sendBackspaceKeyEvent(KeyEvent.KEYCODE_DEL);
                return true;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        private boolean isBackspaceSequence(int beforeLength, int afterLength) {
            return beforeLength == 1 && afterLength == 0;
        }

        /**
         * Sends a down event then an up event, both with down time now; the up event gets a fresh
         * event time. The keyCode argument is only logged, and KEYCODE_DEL is what is dispatched.
         */
        private void sendBackspaceKeyEvent(int keyCode) {
            log.d(String.format("CustomInputConnectionWrapper.sendDownUpKeyEventForBackwardCompatibility(%d)", keyCode));
            final EditText editText = textRef.get();
            if (editText != null) {
                final long now = SystemClock.uptimeMillis();
                editText.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                editText.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
            }
        }
    }
}
