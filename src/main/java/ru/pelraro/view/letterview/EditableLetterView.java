/*
 * Keeps a row of recipient bubbles, built by subclasses from values of type T, plus one text input
 * whose text becomes bubbles. Text is converted when a semicolon, comma or space is typed after
 * it, when Enter is pressed, or when the input loses focus. Each path cleans the text and parses
 * it as RFC 822 addresses, falling back to one bubble for the whole text. A backspace in an empty
 * input selects the last bubble, and a second backspace removes it along with its neighbouring
 * separator. In layout-transition mode the input keeps a leading zero-width space, which the text
 * watcher restores or strips after edits at position 0.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.util.log.Log;

public abstract class EditableLetterView<T> extends LetterView {

    private static final Log log = Log.getLog(EditableLetterView.class);

    /**
     * True exactly while selectedBubble holds a bubble. selectBubble and deselectBubble both keep the
     * two fields in step.
     */
    private boolean bubbleSelected;
    /**
     * Set by addEditText. The focus listener, key listener and text watcher read it, so
     * addEditText must run before the input is used.
     */
    private EditText recipientInput;
    private View selectedBubble;

    private final RecipientTextWatcher textWatcher = new RecipientTextWatcher();
    private final View.OnKeyListener keyListener = new RecipientKeyListener();
    /**
     * Installed on each bubble while it is unselected, so a tap selects that bubble. Any bubble
     * that is not a ViewGroup is rejected with an exception.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view instanceof ViewGroup)) {
                throw new IllegalArgumentException(view + " must extends ViewGroup");
            }
            selectBubble((ViewGroup) view);
        }
    };
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // On focus loss, any text left in the input becomes recipients. Text that cleans to
            // empty, such as a lone zero-width space, is ignored. The external listener is called
            // in every case, because this listener occupies the input's only focus-listener slot.
            if (!hasFocus) {
                String recipientEmail = recipientInput.getText().toString().trim();
                String cleanedEmail = textWatcher.cleanRecipient(recipientEmail);
                if (!TextUtils.isEmpty(cleanedEmail)) {
                    addRecipientText(cleanedEmail);
                }
            }
            if (externalFocusListener != null) {
                externalFocusListener.onFocusChange(view, hasFocus);
            }
        }
    };
    private OnPrefixChangedListener prefixListener;
    private OnBubbleCreatedListener bubbleCreatedListener;
    private OnRecipientsChangedListener changeListener;
    private OnClearListener clearListener;
    private View.OnFocusChangeListener externalFocusListener;

    public EditableLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditableLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditableLetterView(Context context) {
        super(context);
    }

    public EditText getRecipientInput() {
        return recipientInput;
    }

    /**
     * setOnKeyListener and setOnFocusChangeListener replace any listeners already on this
     * EditText. Outside focus handling must therefore go through setBubbleFocusListener.
     */
    @Override
    public void addEditText(EditText recipient) {
        super.addEditText(recipient);
        recipientInput = recipient;
        recipientInput.setOnKeyListener(keyListener);
        recipientInput.addTextChangedListener(textWatcher);
        recipientInput.setOnFocusChangeListener(focusChangeListener);
    }

    public void setBubbleCreatedListener(OnBubbleCreatedListener listener) {
        bubbleCreatedListener = listener;
    }

    public void setChangeListener(OnRecipientsChangedListener listener) {
        changeListener = listener;
    }

    public void removeBubble(View bubble) {
        // The separator is removed first because removeNeighbourSeparator works from the bubble's
        // current index. The selection fields are left untouched here.
        removeNeighbourSeparator(bubble);

        removeView(bubble);

        if (changeListener != null) {
            changeListener.onRecipientsChanged();
        }
    }

    /**
     * Example: the children from getContentStart() are B0, S, B1. Removing B0 removes index
     * start+1 (S), because more than one bubble exists; removing B1 at start+2 removes start+1. A
     * lone bubble at the start keeps no neighbour to remove.
     */
    private void removeNeighbourSeparator(View viewAt) {
        int indexOfChild = indexOfChild(viewAt);
        if (indexOfChild == getContentStart() && getBubbleCount() > 1) {
            removeSeparatorAt(++indexOfChild);
        } else if (indexOfChild != getContentStart()) {
            removeSeparatorAt(--indexOfChild);
        }
    }

    private void removeSeparatorAt(int index) {
        if (isBubbleAt(index)) {
            View child = getChildAt(index);

            removeView(child);
        }
    }

    protected void onBackspaceInEmptyInput() {
        if (isBubbleSelected()) {
            // isBubbleSelected() being true means selectedBubble is not null here.
            removeSelectedBubble(selectedBubble);
        } else {
            selectBubble((ViewGroup) getLastBubble());
        }
    }

    /**
     * The input is reset before the duplicate check, so a duplicate recipient is dropped silently
     * together with its text. In layout-transition mode the reset value is the zero-width space
     * with the cursor after it, which is the prefix the text watcher maintains.
     */
    public void addRecipient(@NotNull T recipient) {
        if (isLayoutTransitionSupported()) {
            getRecipientInput().setText(String.valueOf('\u200B'));
            getRecipientInput().setSelection(1);
        } else {
            getRecipientInput().setText("");
        }
        if (!containsRecipient(recipient)) {
            View bubble = createBubbleView();
            // Installs clickListener on the new bubble, and as a side effect resets bubbleSelected
            // and selectedBubble for the whole view.
            deselectBubble(bubble);
            bindBubble(recipient, bubble);
            addView(bubble);
            if (changeListener != null) {
                changeListener.onRecipientsChanged();
            }
        }
    }

    /**
     * Example: text holding two comma-separated addresses yields two tokens with addresses, and so
     * two bubbles. If no token has an address, the whole text becomes one bubble through
     * createRecipient.
     */
    private void addRecipientText(String text) {
        boolean parsed = parseAndAddAddresses(text);
        if (!parsed) {
            addTextAsBubble(text);
        }
    }

    private void addTextAsBubble(String value) {
        addRecipient(createRecipient(value));
    }

    /**
     * Each addressed token is added at once through addRecipient, so a duplicate token is skipped
     * but still makes the result true.
     */
    boolean parseAndAddAddresses(String text) {
        boolean hasAddress = false;
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(text)) {
            if (token.getAddress() != null) {
                hasAddress = true;
                addTextAsBubble(token.getAddress());
            }
        }
        return hasAddress;
    }

    /**
     * While selected, the bubble's click listener is removed so a second tap does nothing.
     * deselectBubble restores it.
     */
    public void selectBubble(ViewGroup bubble) {
        selectedBubble = bubble;
        bubbleSelected = true;
        bubble.setOnClickListener(null);
        bubble.setSelected(true);
    }

    /**
     * Besides restoring the tap-to-select listener, it clears the view-wide selection fields
     * whichever bubble is passed in.
     */
    public void deselectBubble(View bubble) {
        bubble.setOnClickListener(clickListener);
        bubble.setSelected(false);
        bubbleSelected = false;
        selectedBubble = null;
    }

    public boolean isBubbleSelected() {
        return bubbleSelected;
    }


    public View getSelectedBubble() {
        return selectedBubble;
    }

    @Override
    public void onDetachedFromWindow() {
        bubbleSelected = false;
        super.onDetachedFromWindow();
    }

    /**
     * Example: with a content start of 1 and one child, endOfBubbles is 0, so the result is null.
     */
    public View getLastBubble() {
        int endOfBubbles = getChildCount() - 1;
        if (endOfBubbles < getContentStart()) {
            return null;
        }
        return getChildAt(endOfBubbles);
    }

    /**
     * Subclass hooks: createBubbleView supplies a bubble view and bindBubble fills it from a
     * recipient. createRecipient builds a recipient from cleaned or parsed text, and
     * containsRecipient lets addRecipient skip duplicates.
     */
    public abstract View createBubbleView();

    public abstract void bindBubble(T recipient, View bubble);

    @NotNull
    public abstract T createRecipient(String name);

    public abstract boolean containsRecipient(@NotNull T recipient);


    public RecipientTextWatcher getTextWatcher() {
        return textWatcher;
    }

    public void setBubbleFocusListener(View.OnFocusChangeListener listener) {
        externalFocusListener = listener;
    }

    public void setPrefixListener(OnPrefixChangedListener listener) {
        prefixListener = listener;
    }

    /**
     * Order of notifications: removeBubble first notifies changeListener, then the selection
     * fields are cleared, then clearListener runs.
     */
    public void removeSelectedBubble(View bubble) {
        removeBubble(bubble);
        bubbleSelected = false;
        selectedBubble = null;
        notifyClearListener();
    }

    private void notifyClearListener() {
        if (clearListener != null) {
            clearListener.onClear();
        }
    }

    public void setClearListener(OnClearListener listener) {
        clearListener = listener;
    }


    public interface OnRecipientsChangedListener {
        void onRecipientsChanged();
    }

    public interface OnBubbleCreatedListener {
        void onBubbleCreated(View bubble);
    }

    public interface OnPrefixChangedListener {
        void onPrefixChanged();
    }

    public interface OnClearListener {
        void onClear();
    }



    // this is the key listener
    class RecipientKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View aView, int keyCode, KeyEvent event) {
            // If they hit the enter key, turn what they've typed
            // into a bubble.
            if (!(aView instanceof EditText)) {
                throw new IllegalArgumentException(aView + " must extends EditText");
            }
            EditText editText = (EditText) aView;
            String text = editText.getText().toString().trim();
            // Only key-down events are handled; other actions fall through to return false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:

                        // No child at or past the content start means there is no bubble to select
                        // or delete, so the key is left to the input.
                        if (getChildCount() == getContentStart()) {
                            return false;
                        }
                        // An input holding only the zero-width space counts as empty. The delete
                        // is still not consumed, so the EditText processes it too.
                        if (recipientInput.getText().toString().equals(String.valueOf('\u200B')) || TextUtils.isEmpty(recipientInput.getText().toString())) {
                            onBackspaceInEmptyInput();
                        }
                        break;
                    case KeyEvent.KEYCODE_ENTER:

                        // With text present, bubbles are added, then setFocusable(false) drops the
                        // input's focus and setFocusableInTouchMode(true) makes it focusable
                        // again. Losing focus runs focusChangeListener, which finds the input
                        // already reset by addRecipient and adds nothing more. The Enter is
                        // consumed.
                        String cleanedText = textWatcher.cleanRecipient(text);
                        if (!TextUtils.isEmpty(cleanedText)) {
                            addRecipientText(cleanedText);
                            if (bubbleCreatedListener != null) {
                                // The listener receives this whole view, not the new bubble.
                                bubbleCreatedListener.onBubbleCreated(EditableLetterView.this);
                            }
                            editText.setFocusable(false);
                            editText.setFocusableInTouchMode(true);
                            return true;
                        } else if (isBubbleSelected()) {
                            deselectBubble(getSelectedBubble());
                        }
                        break;
                }
            }
            return false;
        }
    }

    /**
     * The pending flags are set in beforeTextChanged and acted on in afterTextChanged of the same
     * edit. lastLength is the length seen at the previous onTextChanged and tells a growing
     * insertion from a replacement.
     */
    public class RecipientTextWatcher implements TextWatcher {

        boolean prefixInsertPending = false;
        boolean prefixRemovePending = false;
        private final Set<Character> separators;
        private int lastLength = 0;

        {
            Set<Character> set = new HashSet<>();
            set.add(';');
            set.add(',');
            set.add(' ');
            separators = Collections.unmodifiableSet(set);
        }

        /**
         * Example: for "ab," with the comma inserted at 2, the trimmed prefix "ab" has length 2,
         * so the result is true. For "a bc" with the space inserted at 1, the prefix "a b" has
         * length 3, so the result is false.
         */
        private boolean isSeparatorAt(CharSequence s, int start) {
            return separators.contains(s.charAt(start)) && start >= s.subSequence(0, s.length() - 1).toString().trim().length();
        }

        /**
         * Example: typing one character into "ab" gives count 1 and length 3 > 2, so true.
         * Replacing one selected character gives count 1 with no growth, so false.
         */
        private boolean isSingleCharInsertion(int count, CharSequence s) {
            return count == 1 && s.length() > lastLength;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            log.d("onTextChanged: s = " + s + " start = " + start + " before = " + before + " count = " + count);
            // Growth guarantees s is non-empty, so the subSequence taken in isSeparatorAt is
            // valid.
            if (isSingleCharInsertion(count, s)) {
                if (isSeparatorAt(s, start)) {
                    String email = s.subSequence(0, s.length() - 1).toString().trim(); //drop separator
                    String cleaned = cleanRecipient(email);
                    if (!TextUtils.isEmpty(cleaned)) {
                        log.d("Email '" + email + "' should be wrapped in bubble");
                        addRecipientText(cleaned);
                    }
                }
            }
            // Updated after every change, including changes made by this view's own setText calls.
            lastLength = s.length();
        }

        /**
         * Example: ",; ab" becomes "ab". An empty string is returned unchanged.
         */
        private String stripLeadingSeparators(String text) {
            if (0 < text.length()) {
                char firstChar = text.charAt(0);
                if (separators.contains(firstChar)) {
                    return stripLeadingSeparators(text.substring(1, text.length()));
                }
            }
            return text;
        }

        /**
         * A lone zero-width space cleans to empty, and every caller treats empty as nothing to
         * add.
         */
        public String cleanRecipient(String email) {
            return stripLeadingSeparators(email.replace(String.valueOf('\u200B'), "").trim());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            log.d("beforeTextChanged: s = " + s + ", start = " + start + ", count = " + count + ", after = " + after);

            // The prefix logic runs only in layout-transition mode, the mode in which addRecipient
            // resets the input to the zero-width space.
            if (!isLayoutTransitionSupported()) return;
            String prefix = recipientInput.getText().toString();
            // Deleting one character at position 0 schedules the prefix to be put back. When the
            // input was only the prefix, it also selects the last bubble if none is selected.
            boolean isSingleCharDeletion = start == 0 && count == 1 && after == 0;
            if (isSingleCharDeletion) {
                if (prefix.length() == 1 && prefix.charAt(0) == '\u200B') {
                    if (!isBubbleSelected() && getLastBubble() != null) {
                        selectBubble((ViewGroup) getLastBubble());
                    }
                }
                prefixInsertPending = true;
            }
            // Inserting one character at position 0 of a non-empty input, such as typing before
            // the prefix, schedules every zero-width space to be stripped.
            boolean isSingleCharInsertion = start == 0 && count == 0 && after == 1;
            if (isSingleCharInsertion) {
                if (prefix.length() != 0) {
                    prefixRemovePending = true;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each flag is cleared before setText, whose own watcher callbacks would otherwise
            // enter the same branch again. Example: deleting the lone prefix leaves "", which
            // becomes the zero-width space with the cursor at 1.
            if (prefixInsertPending) {
                prefixInsertPending = false;
                String newValue = String.valueOf('\u200B') + recipientInput.getText().toString();
                recipientInput.clearComposingText();
                recipientInput.setText(newValue);
                recipientInput.setSelection(1);
                if (prefixListener != null) {
                    prefixListener.onPrefixChanged();
                }
            } else if (prefixRemovePending) {
                prefixRemovePending = false;
                String newValue = recipientInput.getText().toString();
                newValue = newValue.replace(String.valueOf('\u200B'), "");
                recipientInput.clearComposingText();
                recipientInput.setText(newValue);
                recipientInput.setSelection(1);
            }
        }
    }

}
