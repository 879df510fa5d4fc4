/*
 * A header for the compose screen that switches between two states: collapsed, where only
 * bodyLetterView is shown, and expanded, where the first (to), second (cc) and extra views are
 * shown instead. The view ids must be set with the setters, and then bindViews must be called
 * after inflation. That call has to happen before any focus event or setExpanded call, because
 * those read the bound views. Focus entering bodyLetterView expands the header and moves focus to
 * the to field. Focus moving to any other child collapses it, but only while neither the to nor
 * the cc field holds bubbles. Each real change is reported to the VisibilityListener.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.view.letterview.EditableLetterView;

public class NewMailHeaderView extends LinearLayout {

    /**
     * Child view ids, 0 until set; bindViews and setExpanded look the views up by these ids.
     */
    private int firstViewId;
    private int secondViewId;
    private int bodyViewId;
    private int extraViewId;
    private int focusSourceViewId;

    private CompoundLetterView toLetterView;
    private CompoundLetterView ccLetterView;
    protected CompoundLetterView bodyLetterView;
    /**
     * Starts false, so the header begins collapsed in logic regardless of what the layout shows.
     */
    private boolean expanded;

    @Nullable
    private VisibilityListener visibilityListener;

    public NewMailHeaderView(Context context) {
        super(context);
    }

    public NewMailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public NewMailHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Focus moving to any child other than the to or cc field asks for a collapse, which
        // setExpanded refuses while those fields hold bubbles.
        if (child.getId() != firstViewId && child.getId() != secondViewId) {
            setExpanded(false);
        }
    }

    public void setExtraViewId(int extraViewId) {
        this.extraViewId = extraViewId;
    }

    public void setBodyViewId(int bodyViewId) {
        this.bodyViewId = bodyViewId;
    }

    public void setSecondViewId(int secondViewId) {
        this.secondViewId = secondViewId;
    }

    public void setFirstViewId(int firstViewId) {
        this.firstViewId = firstViewId;
    }

    public void setFocusSourceViewId(int focusSourceViewId) {
        this.focusSourceViewId = focusSourceViewId;
    }

    public void bindViews() {
        toLetterView = (CompoundLetterView) findViewById(firstViewId);
        ccLetterView = (CompoundLetterView) findViewById(secondViewId);
        bodyLetterView = (CompoundLetterView) findViewById(bodyViewId);

        // Clearing the to or cc field may collapse the header, but only when neither field has
        // focus.
        toLetterView.setClearListener(new FocusLostListener());
        ccLetterView.setClearListener(new FocusLostListener());
        bodyLetterView.setBubbleFocusListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus matters here; losing focus on the body view does nothing.
                if (hasFocus) {
                    setExpanded(true);
                    toLetterView.requestFocus();
                }
            }
        });
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            // Expanding is always allowed, while collapsing needs both fields to be empty. For
            // example, one bubble in the to field keeps the header expanded.
            if (expanded || toLetterView.getBubbleCount() <= 0 && ccLetterView.getBubbleCount() <= 0) {
                this.expanded = expanded;
                toLetterView.setVisibility(expanded ? View.VISIBLE : View.GONE);
                if (expanded) {
                    // When the header expands, the body view's bubbles are removed and focus is
                    // moved to the to field.
                    bodyLetterView.removeBubbles();
                    toLetterView.requestFocus();
                }
                ccLetterView.setVisibility(expanded ? View.VISIBLE : View.GONE);
                findViewById(extraViewId).setVisibility(expanded ? View.VISIBLE : View.GONE);
                bodyLetterView.setVisibility(expanded ? View.GONE : View.VISIBLE);
                // Moving focus down from the focus source goes to the to field when expanded and
                // to the body view when collapsed.
                findViewById(focusSourceViewId).setNextFocusDownId(expanded ? firstViewId : bodyViewId);
                if (visibilityListener != null) {
                    // The listener is called only when the state actually changed, never for
                    // repeated values or a refused collapse.
                    visibilityListener.onVisibilityChanged(this.expanded);
                }
            }
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setVisibilityListener(@Nullable VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean isExpanded);
    }

    class FocusLostListener implements EditableLetterView.OnClearListener {

        private FocusLostListener() {
        }

        @Override
        public void onClear() {
            // Collapse is skipped while the user is still in either field, so clearing one field
            // does not hide the field being edited.
            if (!toLetterView.hasFocus() && !ccLetterView.hasFocus()) {
                setExpanded(false);
            }
        }
    }
}
