/*
 * Builds the editable recipient field of the compose screen. Each recipient is a bubble child
 * after getContentStart whose R.id.text view holds the display name as text and the address as
 * tag, alongside an auto-complete input for typing the next one. Suggestions picked from the
 * drop-down become bubbles through addRecipient, and readers such as getRecipients, getEmails and
 * containsRecipient walk the children by that tag. Selecting a bubble shows a popup with its
 * address and swaps its avatar for a close icon until dismissPopup restores it. A global layout
 * listener estimates the soft keyboard's height, which both the input's widened touch area and the
 * popup's outside-tap handling rely on.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.CropImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.CompoundAutoCompleteTextView;
import ru.pelraro.view.letterview.EditableLetterView;

import tormail.mail.ru.R;

import unnamed.AddressbookSuggestion;
import unnamed.CommonUtils;
import unnamed.ConditionItem;
import unnamed.ContactsPermissionItem;
import unnamed.PermissionHandler;
import unnamed.QuickActionResources;
import unnamed.SuggestionAdapter;
import unnamed.TouchAreaExpander;
import unnamed.ParsedAddress;

import unnamed.LayoutListenerUtils;

@LogConfig(logTag = "CompoundLetterView", logLevel = Level.D)
@SuppressLint({"ResourceAsColor", "NewApi"})
public class CompoundLetterView extends EditableLetterView {

    // Label text for the leading view. readAttributes replaces it with attribute index 0, which
    // can leave it null when the attribute is absent.
    private String hint = "";
    private OnAddClickListener addClickListener;
    // Receives the permission from a ContactsPermissionItem chosen in the drop-down; while null,
    // such picks are ignored.
    private PermissionHandler listener;
    private LayoutInflater inflater;
    // keyboardVisible, rootHeight and keyboardHeight are written only by layoutListener and read
    // by PopupTouchInterceptor.isOutsideTouch.
    private boolean keyboardVisible = false;

    private int dropDownAnchorId;
    private int autoCompleteLayoutId;
    private int bubbleLayoutId;
    private int inputId;
    private int rootHeight;
    private int keyboardHeight;

    // Set by showPopup and cleared to null by dismissPopup.
    private PopupWindow popup;

    // The selected bubble's avatar, kept while showPopup's close icon replaces it and put back by
    // dismissPopup.
    private Drawable savedDrawable;

    // Estimates the keyboard as the part of the root height not covered by the visible window
    // frame, and counts it as shown when above one third of that height. Example: root 1920 and a
    // visible frame 1000 tall give keyboardHeight 920 > 640, so it is visible. Each pass also
    // rebuilds the input's touch delegate.
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            View view = getRootView();
            view.getWindowVisibleDisplayFrame(r);

            rootHeight = view.getRootView().getHeight();
            keyboardHeight = rootHeight - (r.bottom - r.top);
            keyboardVisible = keyboardHeight > (rootHeight / 3);
            updateTouchDelegate();
        }
    };

    View.OnClickListener addButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps on the trailing add button do nothing until setAddClickListener supplies a
            // listener.
            if (CompoundLetterView.this.addClickListener != null) {
                CompoundLetterView.this.addClickListener.onAddClick();
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Two item types are acted on. An address-book suggestion becomes a bubble with its
            // email and display name, and a permission item is forwarded to the PermissionHandler.
            // Any other item is ignored.
            ListAdapter adapter = CompoundLetterView.this.getAutoCompleteInput().getAdapter();
            if (adapter != null) {
                Object item = adapter
                        .getItem(position);
                if (item instanceof AddressbookSuggestion) {
                    AddressbookSuggestion suggestion = (AddressbookSuggestion) item;
                    addRecipient(new ConditionItem(suggestion.email, suggestion.displayName));
                } else if (item instanceof ContactsPermissionItem) {
                    ContactsPermissionItem permissionItem = (ContactsPermissionItem) item;
                    if (listener != null) {
                        listener.onPermission(permissionItem.getPermission());
                    }
                }

            }
        }
    };

    @Override
    public void bindBubble(Object obj, View bubble) {
        // The object must be a ConditionItem; anything else fails with ClassCastException.
        ConditionItem item = (ConditionItem) obj;
        bindItemView(item, bubble);
    }

    @NotNull
    @Override
    public Object createRecipient(String text) {
        // Soft hyphens (U+00AD) are stripped from the typed text by createConditionItem before it
        // becomes a ConditionItem.
        return createConditionItem(text);
    }

    @Override
    public boolean containsRecipient(@NotNull Object recipient) {
        // Delegates to the ConditionItem overload, so recipients are matched by their email tag.
        return containsRecipient((ConditionItem) recipient);
    }

    @Override
    public EditText getRecipientInput() {
        return getAutoCompleteInput();
    }

    @SuppressLint("NewApi")
    public CompoundLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read before initDefaults, since setupViews sets the label from hint and
        // later inflation uses the layout ids read here.
        readAttributes(attrs, defStyleAttr);
        initDefaults(context);
    }

    public CompoundLetterView(Context context) {
        this(context, null);
    }

    public CompoundLetterView(Context context, AttributeSet attrs) {
        // Falls back to the compoundLetterViewStyle theme attribute for default styling.
        this(context, attrs, R.attr.compoundLetterViewStyle);
    }

    private void initDefaults(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // onAttachedToWindow removes this listener before adding it again, so this registration is
        // not doubled.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setupViews();
    }

    private void applyInputId() {
        // An inputId of 0 means the attribute was absent, so the input keeps its inflated id.
        if (inputId != 0) {
            AutoCompleteTextView input = getAutoCompleteInput();
            input.setId(inputId);
        }
    }

    public void setListener(PermissionHandler listener) {
        this.listener = listener;
    }

    public AutoCompleteTextView getAutoCompleteInput() {
        // Casts the base class's recipient input; setAutoCompleteAdapter treats a null result as
        // no input created yet.
        return (AutoCompleteTextView) super.getRecipientInput();
    }

    private void setupViews() {
        TextView expandedLabel = createLabel();
        expandedLabel.setText(hint);
        expandedLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AppCompatImageButton changeView = new AppCompatImageButton(getContext(),
                null, R.style.mapp_contact_button);
        changeView.setId(R.id.users_icon);
        changeView.setImageResource(R.drawable.ic_action_add_contrast);
        changeView.setBackgroundResource(R.drawable.selectable_item_bg_borderless);
        changeView.setOnClickListener(addButtonListener);

        setLeadingView(expandedLabel);
        setTrailingView(changeView);
        TouchAreaExpander.expandTouchArea(changeView, 0, 1000, 1000, 0);
    }

    public void setButtonVisible(boolean visible) {
        // INVISIBLE keeps the button's space in the layout, so the input does not shift.
        getTrailingView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    // Widens the input's tap area rightward across its right padding and the trailing view's width
    // and left padding, and upward to the trailing view's top. The delegate is installed on the
    // input's parent. Example: hit rect right 600, padding 8, button width 48 and left padding 12
    // give right 668.
    private void updateTouchDelegate() {
        View input = getAutoCompleteInput();
        View v = getTrailingView();
        Rect bounds = new Rect();
        input.getHitRect(bounds);
        bounds.right += input.getPaddingRight() + v.getWidth() + v.getPaddingLeft();
        bounds.top = v.getTop();
        TouchDelegate touchDelegate = new TouchDelegate(bounds, input);
        View parent = (View) input.getParent();
        parent.setTouchDelegate(touchDelegate);
    }

    private TextView createLabel() {
        TextView expandedLabel = new TextView(new ContextThemeWrapper(
                getContext(), R.style.compound_letter_view_left_label));
        expandedLabel.setTextAppearance(getContext(), R.style.mapp_mailview_label);
        return expandedLabel;
    }

    public <T extends ListAdapter & Filterable> void setAutoCompleteAdapter(
            T autoCompleteAdapter) {
        // The first call inflates the input from autoCompleteLayoutId and adds it through
        // addEditText. Later calls keep that input and only replace the click listener, anchor and
        // adapter.
        if (getAutoCompleteInput() == null) {
            addEditText((CompoundAutoCompleteTextView) inflater.inflate(autoCompleteLayoutId,
                    null));
        }
        getAutoCompleteInput().setOnItemClickListener(itemClickListener);
        getAutoCompleteInput().setDropDownAnchor(dropDownAnchorId);
        getAutoCompleteInput().setAdapter(autoCompleteAdapter);
    }

    public void setAddClickListener(OnAddClickListener clickListener) {
        this.addClickListener = clickListener;
    }

    public void readAttributes(AttributeSet attrs, int defStyle) {
        // Reads five indexes: hint, drop-down anchor, input layout, bubble layout and input id,
        // each with its default. The array is recycled even if a read throws.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                QuickActionResources.Styleable.compoundLetterViewAttrs, defStyle, 0);
        try {
            hint = typedArray.getString(0);
            dropDownAnchorId = typedArray
                    .getResourceId(1, R.id.gray_line_divider_1);
            autoCompleteLayoutId = typedArray
                    .getResourceId(2, R.layout.new_mail_autocomplete);
            bubbleLayoutId = typedArray.getResourceId(3,
                    R.layout.bubble_item);
            inputId = typedArray.getResourceId(4, 0);
        } finally {
            typedArray.recycle();
        }
    }

    public String getRecipientsText() {
        // Joins the string form of each ParsedAddress with ", ".
        return TextUtils.join(", ", getRecipients());
    }

    public List<ParsedAddress> getRecipients() {
        List<ParsedAddress> result = new ArrayList<>();
        for (int i = getContentStart(); i < getChildCount(); i++) {
            if (!isBubbleAt(i)) {
                TextView bubble = (TextView) getChildAt(i).findViewById(
                        R.id.text);
                if (bubble != null) {
                    String name = bubble.getText().toString();
                    String email = (String) bubble.getTag();
                    if (name.equals(email))
                        name = null;
                    result.add(new ParsedAddress(name, email, null));
                }
            }
        }
        // Text still in the input, after cleanRecipient, is appended as one unnamed address when
        // non-empty.
        String typed = getTextWatcher().cleanRecipient(getAutoCompleteInput().getText().toString());
        boolean empty = TextUtils.isEmpty(typed);
        if (!empty) {
            result.add(new ParsedAddress(null, typed, null));
        }
        return result;
    }

    public String getTypedRecipient() {
        return getTextWatcher().cleanRecipient(getAutoCompleteInput().getText().toString());
    }

    @Override
    public void removeBubble(View view) {
        super.removeBubble(view);
        TextView bubble = (TextView) view.findViewById(R.id.text);
        // After the base removal, the removed address becomes the adapter's filter text and the
        // list is refreshed. The adapter must be a SuggestionAdapter or null for this cast.
        SuggestionAdapter adapter = (SuggestionAdapter) getAutoCompleteInput().getAdapter();
        if (adapter != null) {
            adapter.setFilterText((String) bubble.getTag());
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void removeSelectedBubble(View bubble) {
        // dismissPopup finds the bubble through getSelectedBubble to restore its avatar, so it
        // runs before the base class removes it.
        dismissPopup();
        super.removeSelectedBubble(bubble);
    }

    protected void bindItemView(ConditionItem item, View bubbleView) {
        TextView bubble = (TextView) bubbleView.findViewById(R.id.text);
        // The tag holds the email that getRecipients, getEmails, containsRecipient and
        // removeBubble read back.
        bubble.setText(item.name);
        bubble.setTag(item.email);

        CropImageView icon = (CropImageView) bubbleView.findViewById(R.id.left_icon);
        MailApplication application = (MailApplication) getContext().getApplicationContext();
        application.getImageLoader().loadAvatar(icon, item.email, item.name, getContext());
        bubbleView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.composite_short_fade_in_anim));
        // The inflated bubble must be a BubbleView; its invalid state is set when
        // CommonUtils.isValidEmail rejects the address.
        updateBubbleState(item.email, (BubbleView) bubbleView);

        SuggestionAdapter adapter = (SuggestionAdapter) getAutoCompleteInput().getAdapter();
        if (adapter != null) {
            // The bound address is also passed to the adapter as permission text.
            adapter.setPermissionText(item.email);
        }
    }

    public boolean isEmpty() {
        // Empty only when no children lie past getContentStart and the input holds no recipient
        // text after cleanRecipient.
        int count = getChildCount() - getContentStart();
        return count <= 0 && TextUtils.isEmpty(getTypedRecipient());
    }

    @Override
    public View createBubbleView() {
        return inflater.inflate(bubbleLayoutId, null);
    }

    public boolean containsRecipient(@NotNull ConditionItem recipient) {
        for (int i = getContentStart(); i < getChildCount(); i++) {
            if (!isBubbleAt(i)) {
                TextView bubble = (TextView) getChildAt(i).findViewById(
                        R.id.text);
                String email = (String) bubble.getTag();
                // Matches on the email tag with String.equals, so addresses differing only in case
                // count as different recipients.
                if (recipient.email.equals(email)) {
                    return true;
                }
            }
        }
        return false;
    }

    @NotNull
    public ConditionItem createConditionItem(String recipient) {
        String cleared = recipient.replace("\u00ad", "");
        return new ConditionItem(cleared);
    }

    /**
     * True when some bubble holds an address marked invalid.
     */
    public boolean hasInvalidInput() {
        for (int i = getContentStart(); i < getChildCount(); i++) {
            // Children that are not BubbleView instances are skipped.
            if (getChildAt(i) instanceof BubbleView && ((BubbleView) getChildAt(i)).isInvalid()) {
                return true;
            }
        }
        return false;
    }

    private void updateBubbleState(String item, BubbleView view) {
        boolean invalid = !CommonUtils.isValidEmail(item);
        view.setInvalid(invalid);

    }

    public ArrayList<String> getEmails() {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = getContentStart(); i < getChildCount(); i++) {
            // Unlike getRecipients, this reads every child from getContentStart without the
            // isBubbleAt check, then appends the typed recipient if there is one.
            TextView bubble = (TextView) getChildAt(i).findViewById(
                    R.id.text);
            result.add((String) bubble.getTag());
        }
        String rest = getTypedRecipient();
        if (!TextUtils.isEmpty(rest)) {
            result.add(rest);
        }
        return result;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Children are toggled first, then the view itself.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enable);
        }
        super.setEnabled(enable);
    }

    public void replaceRecipient(String oldEmail, String newEmail) {
        for (int i = getContentStart(); i < getChildCount(); i++) {
            View child = getChildAt(i);
            TextView bubble = (TextView) child.findViewById(
                    R.id.text);
            CropImageView iconView = (CropImageView) child.findViewById(R.id.left_icon);
            // Matching uses the visible text, not the tag. A match gets newEmail as both text and
            // tag, and its avatar is reloaded with newEmail as the name too.
            String email = bubble.getText().toString();
            if (oldEmail.equals(email)) {
                bubble.setText(newEmail);
                bubble.setTag(newEmail);
                MailApplication application = (MailApplication) getContext().getApplicationContext();
                application.getImageLoader().loadAvatar(iconView, newEmail, newEmail, getContext());
            }
        }
    }

    public void removeLastChild() {
        int childCount = getChildCount();
        int position = childCount - 1;
        // Nothing happens when no child lies past getContentStart. When isBubbleAt is false, the
        // removed child's tag becomes the adapter's filter text; unlike removeBubble, the adapter
        // is not notified here.
        if (position >= getContentStart()) {
            if (!isBubbleAt(position)) {
                View textView = getChildAt(position)
                        .findViewById(R.id.text);
                String removed = textView.getTag().toString();
                removeView(getChildAt(position));
                SuggestionAdapter adapter = (SuggestionAdapter) getAutoCompleteInput().getAdapter();
                if (adapter != null) {
                    adapter.setFilterText(removed);
                }
            } else {
                removeView(getChildAt(position));
            }
        }
    }

    public void clearRecipients() {
        removeBubbles();
    }

    @Override
    public void removeBubbles() {
        // The count is read once, since each call to removeLastChild removes one child.
        int count = getBubbleCount();
        // Each call takes the current last child, so bubbles are removed from the end.
        for (int i = 0; i < count; i++) {
            removeLastChild();
        }
    }

    @Override
    public void selectBubble(ViewGroup bubble) {
        super.selectBubble(bubble);
        // The popup is shown after the base selection has run.
        showPopup(bubble);
    }

    @Override
    public void deselectBubble(View view) {
        dismissPopup();
        super.deselectBubble(view);

    }

    @Override
    public void addEditText(EditText editText) {
        // The watcher and IME_FLAG_NO_EXTRACT_UI, which keeps the full-screen extract editor off,
        // are set before the base class adds the input. The custom id is applied after it.
        editText.addTextChangedListener(new RecipientTextWatcher());
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        super.addEditText(editText);
        applyInputId();
    }

    private void showPopup(ViewGroup view) {
        CropImageView closeButton = (CropImageView) view.findViewById(R.id.left_icon);
        // The avatar is saved before the close icon replaces it, so dismissPopup can restore it.
        savedDrawable = closeButton.getDrawable();
        TextView bubble = (TextView) view.findViewById(R.id.text);
        TextView popupBubbleView = (TextView) inflater.inflate(R.layout.bubble_popup, null);
        popup = new PopupWindow(getContext());
        closeButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_close_small, null));
        closeButton.setUseCustomScale(false);
        String content = bubble.getTag().toString();
        if (bubble.getTag() != null) {
            popupBubbleView.setText(content);
        }
        // Measuring with 0 specs, which is UNSPECIFIED mode, gives the text's natural size; that
        // size becomes the popup's width and height.
        popupBubbleView.measure(0, 0);
        fixPopupAnchor(popup);
        popup.setOutsideTouchable(true);
        popup.setContentView(popupBubbleView);
        popup.setWidth(popupBubbleView.getMeasuredWidth());
        popup.setHeight(popupBubbleView.getMeasuredHeight());
        popup.setBackgroundDrawable(new BitmapDrawable(getResources()));
        int popupMarginTop = (int) getResources().getDimension(
                R.dimen.bubble_popup_top_margin);
        // Shown below the bubble and offset down by bubble_popup_top_margin; the touch interceptor
        // is attached right after.
        popup.showAsDropDown(view, 0, popupMarginTop);
        popup.setTouchInterceptor(new PopupTouchInterceptor(view));
    }

    private boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    private void dismissPopup() {
        // Does nothing unless a popup is showing. Otherwise it restores the selected bubble's
        // avatar and custom scale, dismisses the popup and clears the field.
        if (isPopupShowing()) {
            View selectedBubble = getSelectedBubble();
            if (selectedBubble != null) {
                CropImageView closeButton = (CropImageView) selectedBubble.findViewById(R.id.left_icon);
                closeButton.setImageDrawable(savedDrawable);
                closeButton.setUseCustomScale(true);
            }
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removed first because the constructor already registered it, so re-attaching does not
        // add a second copy.
        LayoutListenerUtils.removeOnGlobalLayoutListener(getRootView(), layoutListener);
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDetachedFromWindow() {
        // The popup is closed before detaching so it does not stay open after its anchor leaves
        // the window.
        dismissPopup();
        // The global layout listener is removed here, so keyboard tracking stops while detached.
        LayoutListenerUtils.removeOnGlobalLayoutListener(getRootView(), layoutListener);
        super.onDetachedFromWindow();
    }

    // Used by CommonCompoundLetterView to inflate its bubbles.
    public LayoutInflater getInflater() {
        return inflater;
    }

    // Forwards scroll events to the popup's own listener only while its anchor reference is still set
    private void fixPopupAnchor(final PopupWindow popupWindow) {
        // Applies only below ICE_CREAM_SANDWICH and swaps PopupWindow's private scroll listener
        // through reflection. Any failure is printed and leaves the original listener in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                final Field anchorField = PopupWindow.class.getDeclaredField("mAnchor");
                anchorField.setAccessible(true);
                Field scrollListenerField = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
                scrollListenerField.setAccessible(true);
                final ViewTreeObserver.OnScrollChangedListener originalListener =
                        (ViewTreeObserver.OnScrollChangedListener) scrollListenerField.get(popupWindow);
                scrollListenerField.set(popupWindow, new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        try {
                            WeakReference anchorReference = (WeakReference) anchorField.get(popupWindow);
                            if (anchorReference != null && anchorReference.get() != null) {
                                originalListener.onScrollChanged();
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Touch interceptor for the bubble popup. Its field v is the selected bubble; onTouch's own v
    // parameter is not used.
    class PopupTouchInterceptor implements OnTouchListener {

        View v;

        public PopupTouchInterceptor(View v) {
            this.v = v;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                Rect rect = new Rect();
                this.v.getGlobalVisibleRect(rect);
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                // A tap on the bubble itself closes the popup and removes the bubble; any
                // other outside tap deselects, unless it lands on the keyboard or reports raw
                // coordinates of 0, 0.
                if (rect.contains(x, y)) {
                    popup.dismiss();
                    removeSelectedBubble(this.v);
                } else {
                    if (!isOutsideTouch(event)) {
                        deselectBubble(this.v);
                    }
                }
                // Outside events are consumed after handling.
                return true;
            }
            // A press inside the popup dismisses it and removes the bubble; the event is not
            // consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                popup.dismiss();
                removeSelectedBubble(this.v);
            }
            return false;
        }

        /**
         * Returns true, which keeps the selection, only when the input has focus and either the
         * raw point is 0, 0 or the keyboard is up and the touch lies below its top edge. Example:
         * rootHeight 1920 and keyboardHeight 920 put that edge at y 1000. Without focus it returns
         * false, so the bubble is deselected.
         */
        private boolean isOutsideTouch(MotionEvent event) {
            AutoCompleteTextView anchor = getAutoCompleteInput();
            if (anchor.hasFocus()) {
                boolean touchedLabel = event.getRawX() == 0 && event.getRawY() == 0;
                if (!touchedLabel) {
                    return keyboardVisible && event.getRawY() > (rootHeight - keyboardHeight);
                } else {
                    return true;
                }
            }
            return false;
        }
    }

    class RecipientTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Only text longer than one character deselects a selected bubble; a single character
            // leaves the selection in place.
            if (s.length() > 1) {
                if (CompoundLetterView.this.isBubbleSelected()) {
                    deselectBubble(CompoundLetterView.this.getSelectedBubble());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    // Implemented by the host to react to the add button, and called only once set.
    public interface OnAddClickListener {
        void onAddClick();
    }
}
