/*
 * Shows the emoji keyboard as a bottom popup in the anchor's window. initialize builds the content
 * and starts listening to global layouts, and release undoes both. On each layout, checkKeyboard
 * compares the root view with the window's visible frame to tell whether the soft keyboard is open
 * and how tall it is. It resizes a showing popup to that height and shows a popup that was waiting
 * for the keyboard.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import github.ankushsachdeva.emojicon.EmojiPopupRootView;

/**
 * The emoji keyboard window. It sits over the soft keyboard's place at the bottom of the anchor's
 * window, following the keyboard height it measures from the window's visible frame.
 */
public class EmojiPopup extends PopupWindow {

    private final View mAnchorView;
    private final Context mContext;
    private EmojiPopupRootView mRootView;
    private EmojiListener mEmojiListener;
    private BackspaceListener mBackspaceListener;
    private PopupEventListener mPopupEventListener;
    private SoftKeyboardListener mSoftKeyboardListener;
    /**
     * Zero until a keyboard is first measured. Afterwards it keeps the last measured height, even
     * while the keyboard is closed.
     */
    private int mKeyboardHeight;
    private boolean mKeyboardOpen;
    /**
     * Set while a show waits for the keyboard to open. Cleared by showAtBottom and release.
     */
    private boolean mPendingOpen;

    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkKeyboard();
        }
    };

    public EmojiPopup(View anchorView, Context context) {
        super(context);
        mAnchorView = anchorView;
        mContext = context;
    }

    /**
     * Must run before any show. Call release later, or the layout listener stays on the anchor's
     * tree.
     */
    public void initialize() {
        mRootView = new EmojiPopupRootView(mContext);
        mRootView.setCategories(EmojiCategory.createDefault());
        // The inner views always call these forwarders, which read the listener fields at call
        // time, so listeners may be set before or after initialize.
        mRootView.setEmojiListener(new EmojiListener() {
            @Override
            public void onEmojiSelected(Emoji emoji) {
                if (mEmojiListener != null) {
                    mEmojiListener.onEmojiSelected(emoji);
                }
            }
        });
        mRootView.setBackspaceListener(new BackspaceListener() {
            @Override
            public void onBackspace(View view) {
                if (mBackspaceListener != null) {
                    mBackspaceListener.onBackspace(view);
                }
            }
        });
        setContentView(mRootView);
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup starts at the default height until a keyboard height has been measured.
        setHeight(getDefaultHeight());
        mAnchorView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    public void release() {
        mAnchorView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        if (isShowing()) {
            dismiss();
        }
        // Clearing the flag stops a show that is still posted from opening the popup after
        // release.
        mPendingOpen = false;
    }

    public void setEmojiListener(EmojiListener listener) {
        mEmojiListener = listener;
    }

    public void setBackspaceListener(BackspaceListener listener) {
        mBackspaceListener = listener;
    }

    public void setPopupEventListener(PopupEventListener listener) {
        mPopupEventListener = listener;
    }

    public void setSoftKeyboardListener(SoftKeyboardListener listener) {
        mSoftKeyboardListener = listener;
    }

    public boolean isKeyboardOpen() {
        return mKeyboardOpen;
    }

    /**
     * The soft keyboard can be brought back only when the anchor sits in a window that takes
     * input.
     */
    public boolean canShowKeyboard() {
        return mAnchorView.getWindowToken() != null;
    }

    /**
     * Shows the popup now, over the keyboard's place.
     */
    public void showAtBottom() {
        mPendingOpen = false;
        // With no measurement yet, the popup keeps its current height, which is the default 40% at
        // first.
        if (mKeyboardHeight > 0) {
            setHeight(mKeyboardHeight);
        }
        showAtLocation(mAnchorView.getRootView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the popup once the keyboard has opened; if no keyboard opens, it shows at once.
     */
    public void showAtBottomPending() {
        // If the keyboard is already open, the popup shows now. Otherwise the show is marked
        // pending and rechecked after queued work runs. A layout that detects the keyboard in
        // between shows the popup and clears the flag, so the posted check does nothing. If no
        // keyboard appeared, the posted check shows the popup at the default height.
        if (mKeyboardOpen) {
            showAtBottom();
        } else {
            mPendingOpen = true;
            mAnchorView.post(new Runnable() {
                @Override
                public void run() {
                    if (mPendingOpen && !isShowing()) {
                        showAtBottom();
                    }
                }
            });
        }
    }

    private int getDefaultHeight() {
        // For example, a screen 1920 px high gives 768 px.
        return (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.4f);
    }

    private void checkKeyboard() {
        Rect visible = new Rect();
        View root = mAnchorView.getRootView();
        root.getWindowVisibleDisplayFrame(visible);
        int screenHeight = root.getHeight();
        // Example: a root 1920 px high and a visible bottom of 1100 give a difference of 820. That
        // is more than 1920 / 6 = 320 (integer division), so the keyboard counts as open. A
        // difference of 100 counts as closed.
        int heightDifference = screenHeight - visible.bottom;
        // Less than a sixth of the screen is taken for system bars, not a keyboard.
        boolean open = heightDifference > screenHeight / 6;
        if (open) {
            // The listener is told and a showing popup is resized only when the measured height
            // changes, not on every layout.
            if (heightDifference != mKeyboardHeight) {
                mKeyboardHeight = heightDifference;
                if (mSoftKeyboardListener != null) {
                    mSoftKeyboardListener.onSoftKeyboardHeightChanged(heightDifference);
                }
                if (isShowing()) {
                    update(ViewGroup.LayoutParams.MATCH_PARENT, mKeyboardHeight);
                }
            }
            // On the closed-to-open transition, a pending show happens before onKeyboardOpened is
            // sent.
            if (!mKeyboardOpen) {
                mKeyboardOpen = true;
                if (mPendingOpen) {
                    showAtBottom();
                }
                if (mPopupEventListener != null) {
                    mPopupEventListener.onKeyboardOpened(heightDifference);
                }
            }
        } else if (mKeyboardOpen) {
            // When the keyboard closes, the listener is told. The popup itself is not dismissed
            // here.
            mKeyboardOpen = false;
            if (mPopupEventListener != null) {
                mPopupEventListener.onKeyboardClosed();
            }
        }
    }

    public interface PopupEventListener {
        void onKeyboardOpened(int keyboardHeight);

        void onKeyboardClosed();
    }

    public interface SoftKeyboardListener {
        void onSoftKeyboardHeightChanged(int keyboardHeight);
    }
}
