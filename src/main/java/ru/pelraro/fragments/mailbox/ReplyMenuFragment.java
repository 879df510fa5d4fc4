/*
 * Builds a floating reply menu with three buttons, reply-all or reply, reply to sender, and
 * forward, and sends their clicks to the host activity through ReplyMenuCallbacks. updateMenuState
 * refreshes the buttons from the menuVisible and menuEnabled flags and the overridable
 * isReplyToAll; it runs on resume and from the b() and d() listener hooks. The a() and c() hooks
 * play a 100 ms dim animation forward or in reverse on an anchor view that the activity supplies.
 * While the fragment is resumed, a FloatingMenuAction is registered with the activity's state
 * holder to build vertical show and hide animators for the menu, and onStop removes it.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.uikit.view.Fonts;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.CommonUtils;
import unnamed.PermissionAwareFragment;
import unnamed.ReplyMenuController;
import unnamed.ReplyMenuController2;
import unnamed.DimProperty;
import unnamed.ViewHost;
import unnamed.ScrollSlideAnimator;
import unnamed.TypefaceUtil;

/**
 * callbacks is set only between onAttach and onDetach, so the click handlers and the a() and c()
 * hooks, which call it without a null check, need an attached fragment.
 */
@LogConfig(logTag = "ReplyMenuFragment", logLevel = Level.D)
public class ReplyMenuFragment extends PermissionAwareFragment implements FloatingActionsMenu.b {

    private FloatingActionsMenu floatingMenu;
    private FloatingActionButton replyToSenderButton;
    private ReplyAllButton replyAllButton;
    private FloatingActionButton forwardButton;
    /**
     * Created on the first a() that finds an anchor, then reused; c() reverses it only if it
     * already exists.
     */
    private ObjectAnimator menuAnimator;
    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    private ReplyMenuCallbacks callbacks;
    private View rootView;
    /**
     * Cached by getMenuListener so that onStop removes the same instance it registered.
     */
    private FloatingMenuAction menuListener;
    /**
     * Both flags start true, so before any setter is called the reply-to-sender button shows
     * whenever isReplyToAll is true, and the reply-all button is enabled.
     */
    private boolean menuVisible = true;
    private boolean menuEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent the inflated root is not attached here; the fragment framework
        // attaches the returned view.
        View view = inflater.inflate(R.layout.reply_menu_fragment, null);
        rootView = view;
        // rootView must be assigned first because setupButtons looks up the menu inside it.
        setupButtons();
        // constructed for its side effects on the fragment
        new ReplyMenuController(this);
        return view;
    }

    /**
     * Works only after onCreateView has assigned floatingMenu.
     */
    public void addMenuView(View view) {
        floatingMenu.a(view);
    }

    private void setupButtons() {
        // ReplyAllButton's constructor already calls isReplyToAll, so a subclass that reads
        // activity state depends on onAttach having run before onCreateView.
        replyAllButton = new ReplyAllButton(getActivity());
        replyToSenderButton = new ReplyToSenderButton(getActivity());
        forwardButton = new ForwardButton(getActivity());
        floatingMenu = (FloatingActionsMenu) rootView.findViewById(R.id.floating_menu);
        floatingMenu.a(this);
        floatingMenu.a(replyAllButton);
        floatingMenu.b(forwardButton);
        floatingMenu.b(replyToSenderButton);
        // Turns off the view's own state save and restore; the button state is rebuilt by
        // updateMenuState on each resume instead.
        floatingMenu.setSaveEnabled(false);
        applyFont(replyAllButton, Fonts.FONT_ROBOTO_MEDIUM);
        applyFont(forwardButton, Fonts.FONT_ROBOTO_MEDIUM);
        applyFont(replyToSenderButton, Fonts.FONT_ROBOTO_MEDIUM);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = CommonUtils.castTo(activity, ReplyMenuCallbacks.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Button state is refreshed before the scroll listener is registered.
        updateMenuState();
        registerListener();
    }

    public void registerListener() {
        ViewHost stateHolderProvider = (ViewHost) getActivity();
        // A null activity passes the ViewHost cast and is caught by the null check, so no listener
        // is registered while detached or without a state holder.
        if (isAdded() && stateHolderProvider != null && stateHolderProvider.getStateHolder() != null) {
            stateHolderProvider.getStateHolder().addPrimaryAnimator(getMenuListener());
        }
    }

    private FloatingMenuAction getMenuListener() {
        if (menuListener == null) {
            menuListener = new FloatingMenuAction(getResources());
        }
        return menuListener;
    }

    @Override
    public void onStop() {
        super.onStop();
        // This path needs the activity to be a ViewHost whose state holder is non-null.
        if (menuListener != null) {
            ((ViewHost) getActivity()).getStateHolder().removeAnimator(menuListener);
            // Clearing the field makes the next onResume build a fresh FloatingMenuAction, which
            // re-reads the margin dimension.
            menuListener = null;
        }
    }

    public void updateMenuState() {
        // Skips the refresh when the fragment is detached, before onCreateView, or while
        // getFloatingMenu().f() is true.
        if (!isAdded() || getFloatingMenu() == null || getFloatingMenu().f()) {
            return;
        }
        // Example: with isReplyToAll and menuVisible both true the button is VISIBLE; if either is
        // false, such as a subclass with no mail shown, it is GONE.
        getReplyToSenderButton().setVisibility(isReplyToAll() && isMenuShown() ? View.VISIBLE : View.GONE);
        ReplyAllButton replyAllButton = getReplyAllButton();
        // Labels are re-read on each refresh because isReplyToAll can change between calls.
        replyAllButton.updateLabels();
        // When the menu is disabled and e() is true, it makes the same b() call that collapseMenu
        // and every button click make.
        if (!isMenuEnabled() && getFloatingMenu().e()) {
            getFloatingMenu().b();
        }
        replyAllButton.b(isMenuEnabled());
        replyAllButton.setEnabled(isMenuEnabled());
    }

    protected boolean isMenuEnabled() {
        return menuEnabled;
    }

    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    /**
     * Does nothing before onCreateView has set the menu.
     */
    public void collapseMenu() {
        if (floatingMenu != null) {
            floatingMenu.b();
        }
    }

    private void applyFont(FloatingActionButton floatingActionButton, Fonts font) {
        TextView label = (TextView) floatingActionButton.getTag(R.id.fab_label);
        if (label != null){
            // The asset path is "fonts/" followed by the font's file name; buttons without a label
            // tag keep their font.
            label.setTypeface(TypefaceUtil.getTypeface(getActivity(), "fonts/" + FontTextView.fontFileName(font)));
        }
    }

    public FloatingActionsMenu getFloatingMenu() {
        return floatingMenu;
    }

    public ReplyAllButton getReplyAllButton() {
        return replyAllButton;
    }

    public FloatingActionButton getForwardButton() {
        return forwardButton;
    }

    public FloatingActionButton getReplyToSenderButton() {
        return replyToSenderButton;
    }

    public View getRootView() {
        return rootView;
    }

    protected boolean isReplyToAll() {
        return true;
    }

    private boolean isMenuShown() {
        return menuVisible;
    }

    public void setMenuVisible(boolean menuVisible) {
        this.menuVisible = menuVisible;
    }

    /**
     * Animates the anchor's DimProperty linearly from 1 to 0.3 in 100 ms; reverse() in c() runs it
     * from 0.3 back to 1.
     */
    private ObjectAnimator createAnimator(View anchor) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(anchor, new DimProperty(), 1f, 0.3f);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.setDuration(100);
        return objectAnimator;
    }

    @Override
    public void a() {
        final View anchor = getMenuAnchor();
        if (anchor != null) {
            if (menuAnimator == null) {
                menuAnimator = createAnimator(anchor);
            }
            // The animator is made only once, so it is retargeted each time in case the activity
            // now returns a different anchor view.
            menuAnimator.setTarget(anchor);
            menuAnimator.start();
        }
        // Like the controller built in onCreateView, this instance is not kept by the fragment.
        new ReplyMenuController2(this);
    }

    private View getMenuAnchor() {
        return callbacks.getAnchorView();
    }

    @Override
    public void b() {
        updateMenuState();
    }

    @Override
    public void c() {
        // If a() never ran with a non-null anchor there is no animator to reverse, but the
        // controller is still constructed.
        final View anchor = getMenuAnchor();
        if (anchor != null) {
            if (menuAnimator != null) {
                menuAnimator.setTarget(anchor);
                menuAnimator.reverse();
            }
        }
        new ReplyMenuController(this);
    }

    @Override
    public void d() {
        updateMenuState();
    }

    /**
     * Label, view tag and icon switch together on isReplyToAll; as an inner class it reads the
     * fragment's current state.
     */
    public class ReplyAllButton extends MenuItemButton {

        public ReplyAllButton(Context context) {
            super(context);
            updateLabels();
        }

        public void updateLabels() {
            boolean isReplyToAll = isReplyToAll();
            int title = isReplyToAll ? R.string.mailbox_reply_all_to_all : R.string.mailbox_reply_all_to_sender;
            a(getString(title));
            // This is the view's plain tag, separate from the keyed R.id.fab_label tag that
            // applyFont reads.
            setTag(getString(isReplyToAll ? R.string.tag_reply_to_all : R.string.tag_reply_to_sender));
            int drawableId = isReplyToAll ? R.drawable.ic_action_reply_all : R.drawable.ic_action_reply;
            a(VectorDrawableCompat.create(getResources(), drawableId, null));
        }

        @Override
        public void onClick(final View v) {
            super.onClick(v);
            // Decided again at click time, so the action follows the current state even if the
            // labels were last refreshed under a different state.
            if (isReplyToAll()) {
                callbacks.onReplyAll();
            } else {
                callbacks.onReply();
            }
        }

    }

    public class ReplyToSenderButton extends MenuItemButton {

        public ReplyToSenderButton(Context context) {
            super(context);
            a(getString(R.string.mailbox_reply_all_to_sender));
            setTag(getString(R.string.tag_reply_to_sender));
            a(VectorDrawableCompat.create(getResources(), R.drawable.ic_action_reply_small, null));
            a(1);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            callbacks.onReply();
        }
    }

    public class ForwardButton extends MenuItemButton {

        public ForwardButton(Context context) {
            super(context);
            a(getString(R.string.mailbox_mailmessage_action_move_forvard));
            setTag(getString(R.string.tag_forward));
            a(VectorDrawableCompat.create(getResources(), R.drawable.ic_action_forward_small, null));
            a(1);
        }

        @Override
        public void onClick(final View v) {
            super.onClick(v);
            callbacks.onForward();
        }

    }

    /**
     * Each button is its own click listener; subclasses call super first, which makes the menu's
     * b() call before the callback runs.
     */
    public class MenuItemButton extends FloatingActionButton implements View.OnClickListener {

        public MenuItemButton(final Context context) {
            super(context);
            b(R.color.action_bar_bg);
            g(R.color.action_bar_bg);
            d(R.color.state_pressed);
            // Unlike the three calls above, which pass color resource ids, this one passes an
            // already resolved color value.
            f(getResources().getColor(R.color.btn_primary_ripple));
            setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            floatingMenu.b();
        }
    }

    /**
     * Implemented by the host activity; getAnchorView may return null, and in that case no dim
     * animation runs.
     */
    public interface ReplyMenuCallbacks {

        View getAnchorView();

        void onReply();

        void onForward();

        void onReplyAll();

    }

    /**
     * Builds the menu's vertical animators between Y 0 and the reply-all button's height plus a
     * margin; the margin is read once, at construction.
     */
    @LogConfig(logTag = "FloatingMenuAction", logLevel = Level.D)
    public class FloatingMenuAction implements ScrollSlideAnimator.AnimatorFactory {

        private final int marginPx;

        public FloatingMenuAction(Resources resources) {
            marginPx = resources.getDimensionPixelSize(R.dimen.reply_menu_margin);
        }

        @NotNull
        @Override
        public Animator createShowAnimator(int translationSize) {
            // Starts from the Y value returned by getCollapsedY, 0; the distance is measured when
            // each animator is created.
            return ScrollSlideAnimator.createYAnimator(floatingMenu, getCollapsedY(), getAnimationDistance(), translationSize);
        }

        @NotNull
        @Override
        public Animator createHideAnimator(int translationSize) {
            // Makes the menu's b() call before building the animator, which starts from the
            // expanded Y.
            floatingMenu.b();
            return ScrollSlideAnimator.createYAnimator(floatingMenu, getExpandedY(), getAnimationDistance(), translationSize);
        }

        private float getAnimationDistance() {
            // Example: a 168 px button and a 48 px margin give an expanded Y of 216 and a distance
            // of |216 − 0| = 216; before layout the height is 0 and the distance equals the
            // margin.
            return Math.abs(getExpandedY() - getCollapsedY());
        }

        private float getCollapsedY() {
            return 0F;
        }

        private float getExpandedY() {
            return replyAllButton.getHeight() + marginPx;
        }

    }
}
