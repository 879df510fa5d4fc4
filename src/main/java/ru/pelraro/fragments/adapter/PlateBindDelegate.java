/*
 * Binds the informational "plates" shown as RecyclerView items: each PlateBindDelegate subclass
 * picks a layout and a view type, builds a PlateViewHolder whose buttons forward clicks to a
 * PlateActionListener, and fills that holder from a Plate. The expected order is createViewHolder
 * once per view type, then bindViewHolder for every plate shown; most subclasses do the work there
 * through bindMessageText and bindButtonsText. Only GooglePlus and FacebookLike have their own
 * view types and holder classes. Every other delegate returns type 1 with the common plate layout,
 * so one recycled holder may be bound by different delegates in turn. Delegates are Serializable,
 * each with its own fixed serialVersionUID.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

import java.io.Serializable;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.BitmapViewCallback;
import unnamed.OnPositionListener;
import unnamed.OnToggleListener;
import unnamed.PlateActionListener;
import unnamed.PlateShownChecker;

@LogConfig(logTag = "PlateBindDelegate", logLevel = Level.D)
public abstract class PlateBindDelegate implements Serializable {
    /**
     * Base view type. GooglePlus adds 2 (1 + 2 = 3) and FacebookLike adds 1 (1 + 1 = 2); every
     * other delegate keeps 1, so an adapter keying on this value recycles their holders among one
     * another.
     */
    public static final int TYPE_COMMON = 1;
    /**
     * Kept fixed so that serialized delegates still deserialize after the class changes; changing
     * it makes stored instances unreadable.
     */
    private static final long serialVersionUID = -989399557976903113L;
    protected PlateBindDelegate() {
    }

    /**
     * Inflates getLayout() and wires the ok, cancel and close buttons to the same action handler,
     * each through its own listener. Delegates that need a special holder (GooglePlus,
     * FacebookLike) override this.
     */
    public PlateViewHolder createViewHolder(ViewGroup parent, PlateActionListener actionHandler) {
        return new PlateViewHolder(inflatePlateView(parent),
                new OkClickListener(actionHandler),
                new CancelClickListener(actionHandler),
                new CloseClickListener(actionHandler));
    }

    protected View inflatePlateView(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // still passed so the root's layout params are resolved against it.
        return LayoutInflater.from(parent.getContext()).inflate(getLayout(), parent, false);
    }

    public int getViewType() {
        return TYPE_COMMON;
    }

    @LayoutRes
    public int getLayout() {
        return R.layout.plate;
    }

    /**
     * Called on every bind. The holder is either one this delegate created or a recycled one of
     * the same view type, so any view state a previous plate changed must be set again here.
     */
    public abstract void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate);

    protected abstract void bindMessageText(Context context, TextView tv, @NonNull Plate plate);

    /**
     * Cancel is made visible again because Custom and SharingDelegate hide it, and their holders
     * share view type 1 with the delegates that call this.
     */
    protected void bindButtonsText(Context context, Plate plate, PlateViewHolder viewHolder) {
        viewHolder.cancelButton.setVisibility(View.VISIBLE);
        viewHolder.cancelButton.setText(plate.getCancelBtnTextId(context));
        viewHolder.okButton.setText(plate.getOkBtnTextId(context));
    }

    /**
     * Does nothing when the plate has no image URL, leaving whatever image the caller set earlier.
     * The loader is reached by casting the application context to MailApplication, so it works
     * only within that application; the view's current height and the plate's image id are passed
     * along.
     */
    private static void loadPlateImage(Context app, PlateViewHolder viewHolder, @NonNull Plate plate) {
        if (plate.getImgUrl() != null) {
            ((MailApplication) app.getApplicationContext()).getImageLoader().displayImage(viewHolder.plateImage, plate.getImgUrl(),
                    viewHolder.plateImage.getHeight(), app.getApplicationContext(), plate.getImgId());
        }
    }

    /**
     * Base for the three button listeners; it holds the handler each onClick forwards to.
     */
    abstract static class ActionClickListener implements View.OnClickListener {

        private PlateActionListener actionHandler;

        public ActionClickListener(final PlateActionListener actionHandler) {
            this.actionHandler = actionHandler;
        }

        public PlateActionListener getActionHandler() {
            return actionHandler;
        }
    }

    /**
     * RateApp, ContactPermissions and SocialSharingDelegate (through RateApp) return false; every
     * other delegate here returns true.
     */
    public abstract boolean isPersistable();

    /**
     * The ok button maps to onAction2Click, not onAction1Click.
     */
    public static class OkClickListener extends ActionClickListener {
        public OkClickListener(PlateActionListener actionHandler) {
            super(actionHandler);
        }

        @Override
        public void onClick(View v) {
            getActionHandler().onAction2Click();
        }
    }

    /**
     * The cancel button maps to onAction1Click.
     */
    public static class CancelClickListener extends ActionClickListener {
        public CancelClickListener(PlateActionListener actionHandler) {
            super(actionHandler);
        }

        @Override
        public void onClick(View v) {
            getActionHandler().onAction1Click();
        }
    }

    public static class CloseClickListener extends ActionClickListener {
        public CloseClickListener(PlateActionListener actionHandler) {
            super(actionHandler);
        }

        @Override
        public void onClick(View v) {
            getActionHandler().onCloseClick();
        }
    }

    /**
     * Holds the shared plate views. Fields are package-private so delegates in this file can bind
     * them directly.
     */
    public static class PlateViewHolder extends RecyclerView.ViewHolder implements OnPositionListener{
        final Button okButton;
        final ImageView plateImage;
        final Button cancelButton;
        final TextView messageText;
        final View closeButton;

        private int state;

        private int flags;

        public PlateViewHolder(View itemView,
                               View.OnClickListener okClickListener,
                               View.OnClickListener cancelClickListener,
                               View.OnClickListener closeClickListener) {
            // Any of these lookups returns null when the inflated layout lacks that id. Only the
            // listener wiring below guards against that; the bind methods use the views without
            // checks.
            super(itemView);
            closeButton = itemView.findViewById(R.id.close_button);
            okButton = (Button) itemView.findViewById(R.id.enable_button);
            messageText = (TextView) itemView.findViewById(R.id.plate_text);
            plateImage = (ImageView) itemView.findViewById(R.id.plate_image);
            cancelButton = (Button) itemView.findViewById(R.id.cancel_btn);

            if (okButton != null) {
                okButton.setOnClickListener(okClickListener);
            }
            if (closeButton != null) {
                closeButton.setOnClickListener(closeClickListener);
            }
            if (cancelButton != null) {
                cancelButton.setOnClickListener(cancelClickListener);
            }
        }

        /**
         * Stores the selected position in state; onPositionChanged below stores its value in
         * flags.
         */
        @Override
        public void onPositionSelected(int position) {
            state = position;
        }

        @Override
        public void onPositionChanged(int position) {
            flags = position;
        }
    }

    /**
     * Holder for the GooglePlus layout, which carries a PlusOneButton in addition to the common
     * views.
     */
    public static class PlusOneHolder extends PlateViewHolder {

        final PlusOneButton plusOneButton;

        final PlateActionListener actionHandler;

        public PlusOneHolder(View itemView, PlateActionListener actionHandler, View.OnClickListener closeClickListener) {
            // Ok and cancel get null listeners, so only close is wired through the action handler
            // here; the +1 button gets that handler in initPlusOneButton.
            super(itemView, null, null, closeClickListener);
            plusOneButton = (PlusOneButton) itemView.findViewById(R.id.plus_one_button);
            this.actionHandler = actionHandler;
            initPlusOneButton();
        }

        private String getPlayStoreUrl() {
            return "https://play.google.com/store/apps/details?id=tormail.pelraro.ru";
        }

        /**
         * Public because GooglePlus.bindViewHolder calls it again on every bind, not only from the
         * constructor.
         */
        public void initPlusOneButton() {
            plusOneButton.initialize(getPlayStoreUrl(), actionHandler);
        }
    }

    /**
     * Holder for the FacebookLike layout. It registers itself with the FacebookLikeView and turns
     * its like callback into a toggle event.
     */
    public static class FacebookLikeHolder extends PlateViewHolder implements FacebookLikeView.ActionListener {

        private OnToggleListener likeListener;

        private FacebookLikeView facebookLikeView;


        public FacebookLikeHolder(View itemView, OnToggleListener likeListener, View.OnClickListener closeClickListener) {
            super(itemView, null, null, closeClickListener);
            facebookLikeView = (FacebookLikeView) itemView.findViewById(R.id.fb_like_view);
            facebookLikeView.setActionListener(this);
            this.likeListener = likeListener;
        }

        /**
         * Forwards a like as onToggled(true); no other toggle value is sent from this holder.
         */
        @Override
        public void onLiked() {
            likeListener.onToggled(true);
        }
    }

    /**
     * Delegate with its own view type (3) and layout, whose holder is always a PlusOneHolder.
     */
    public static class GooglePlus extends PlateBindDelegate {

        private static final long serialVersionUID = -2305097453300157122L;

        @Override
        public PlateViewHolder createViewHolder(ViewGroup parent, PlateActionListener actionHandler) {
            return new PlusOneHolder(inflatePlateView(parent),  actionHandler, new CloseClickListener(actionHandler));
        }

        /**
         * The cast relies on createViewHolder above having built the holder. A holder from another
         * delegate would throw ClassCastException, which the distinct view type prevents.
         */
        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            ((PlusOneHolder) viewHolder).initPlusOneButton();
        }

        /**
         * Empty: the +1 layout has no text bound from the plate.
         */
        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {

        }

        @Override
        public int getViewType() {
            // 1 + 2 = 3, which keeps these holders apart from both the common type (1) and
            // FacebookLike (2).
            return super.getViewType() + 2;
        }

        @Override
        public int getLayout() {
            return R.layout.google_plus_plate;
        }

        @Override
        public boolean isPersistable() {
            return true;
        }
    }

    public static class FacebookLike extends PlateBindDelegate {

        private static final long serialVersionUID = 6024372913497719783L;

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {

        }

        @Override
        public int getViewType() {
            // 1 + 1 = 2.
            return super.getViewType() + 1;
        }


        @Override
        public int getLayout() {
            return R.layout.plate_fb_like;
        }

        /**
         * Empty: the holder wires its like view in its constructor and nothing depends on the
         * plate.
         */
        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {

        }

        @Override
        public boolean isPersistable() {
            return true;
        }

        @Override
        public PlateViewHolder createViewHolder(ViewGroup parent, PlateActionListener actionHandler) {
            // The action handler is passed as the holder's OnToggleListener, so likes reach the
            // same object that handles the close click.
            return new FacebookLikeHolder(inflatePlateView(parent), actionHandler, new CloseClickListener(actionHandler));
        }
    }

    /**
     * Delegate driven by the plate's CustomPlateInfo: button titles and colours, image URL, close
     * button visibility and message text all come from there, not from resource ids.
     */
    public static class Custom extends PlateBindDelegate {
        private static final long serialVersionUID = 539264257380316983L;

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            // Both buttons are hidden first so that a recycled holder does not keep buttons from a
            // previous plate; with an empty button list neither is shown.
            viewHolder.okButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            // The second configured button goes to the ok slot, the first one to the cancel slot
            if (plate.getCustomPlateInfo().getButtons().size() > 1) {
                bindCustomButton(context, viewHolder.okButton, plate.getCustomPlateInfo().getButtons().get(1));
            }

            // With one configured button only the cancel slot appears, showing button 0; with two,
            // the ok slot shows button 1 and the cancel slot button 0; any further entries are
            // ignored.
            if (plate.getCustomPlateInfo().getButtons().size() > 0) {
                bindCustomButton(context, viewHolder.cancelButton, plate.getCustomPlateInfo().getButtons().get(0));
            }

            // The bitmap is loaded only for a non-empty URL, with 0, 0 as requested size;
            // otherwise the image view keeps what it had.
            if (!TextUtils.isEmpty(plate.getCustomPlateInfo().getImageUrl())) {
                ((MailApplication) context.getApplicationContext()).getImageLoader().loadBitmap(plate.getCustomPlateInfo().getImageUrl(),
                        new BitmapViewCallback(viewHolder.plateImage), 0, 0, context);
            }
            // Set in both branches so a recycled holder never keeps the previous plate's close
            // button state.
            if (!plate.getCustomPlateInfo().isVisibleCloseButton()) {
                viewHolder.closeButton.setVisibility(View.GONE);
            } else {
                viewHolder.closeButton.setVisibility(View.VISIBLE);
            }
            bindMessageText(context, viewHolder.messageText, plate);
        }

        /**
         * Shows the button, then sets its label and a freshly coloured background.
         */
        private void bindCustomButton(Context context, Button button, CustomPlateInfo.Button buttonInfo) {
            button.setVisibility(View.VISIBLE);
            bindButtonLabel(button, buttonInfo);

            // mutate() gives this drawable its own state, so colouring it does not change other
            // buttons that use the same drawable resource.
            Drawable newDrawable = context.getResources().getDrawable(R.drawable.custom_plate_button_bg).mutate();
            applyButtonFill(context, buttonInfo, newDrawable);
            applyButtonStroke(context, buttonInfo, newDrawable);

            button.setBackgroundDrawable(newDrawable);
        }

        private void applyButtonFill(Context context, CustomPlateInfo.Button buttonInfo, Drawable newDrawable) {
            if (!TextUtils.isEmpty(buttonInfo.getFillColor())) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // which aborts the whole bind. An empty value falls back to the btn_primary_normal
                // colour, so a fill is always applied.
                setFillColor(context, Color.parseColor(buttonInfo.getFillColor()), newDrawable);
            } else {
                setFillColor(context, context.getResources().getColor(R.color.btn_primary_normal), newDrawable);
            }
        }

        private void applyButtonStroke(Context context, CustomPlateInfo.Button buttonInfo, Drawable newDrawable) {
            // With no stroke colour the drawable keeps the stroke from its resource.
            if (!TextUtils.isEmpty(buttonInfo.getStrokeColor())) {
                setStrokeColor(context, Color.parseColor(buttonInfo.getStrokeColor()), newDrawable);
            }
        }

        private void bindButtonLabel(Button button, CustomPlateInfo.Button buttonInfo) {
            // Without a text colour the button keeps its current text colour.
            if (!TextUtils.isEmpty(buttonInfo.getTextColor())) {
                button.setTextColor(Color.parseColor(buttonInfo.getTextColor()));
            }
            button.setText(buttonInfo.getTitle());
        }

        /**
         * A GradientDrawable also gets the btn_primary_frame_corner_radius corner radius; a
         * ShapeDrawable only has its paint recoloured; any other drawable type is left unchanged.
         */
        private void setFillColor(Context context, int fillColor, Drawable drawable) {
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(fillColor);
                ((GradientDrawable) drawable).setCornerRadius(context.getResources().getDimension(R.dimen.btn_primary_frame_corner_radius));
            } else if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable) drawable).getPaint().setColor(fillColor);
            }
        }

        /**
         * Only a GradientDrawable gets a stroke, with its width in pixels taken from the
         * action_bar_divider_top_margin dimension.
         */
        private void setStrokeColor(Context context, int strokeColor, Drawable drawable) {
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setStroke(context.getResources().getDimensionPixelSize(R.dimen.action_bar_divider_top_margin), strokeColor);
            }
        }

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
            // Only the first text entry is used. A null entry leaves the TextView as it was.
            CustomPlateInfo.TextInfo text = plate.getCustomPlateInfo().getTexts().get(0);
            if (text != null) {
                tv.setText(text.getText());
                if (!TextUtils.isEmpty(text.getTextColor())) {
                    tv.setTextColor(Color.parseColor(text.getTextColor()));
                }
                // Size goes through setTextSize(float), which reads it as sp; zero or negative
                // keeps the current size.
                if (text.getSize() > 0) {
                    tv.setTextSize(text.getSize());
                }
                // The value is passed to setGravity as is; a negative one leaves gravity
                // unchanged.
                if (text.getAlignment() >= 0) {
                    tv.setGravity(text.getAlignment());
                }
            }
        }

        @Override
        public boolean isPersistable() {
            return true;
        }
    }

    /**
     * Resource-driven delegate: the image, message and both button labels come from the plate's
     * resource ids.
     */
    public static class Threads extends PlateBindDelegate {
        private static final long serialVersionUID = -6913550078513350613L;

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            // The resource image is set on every bind, replacing any image left from a previous
            // plate in the recycled holder.
            viewHolder.plateImage.setImageResource(plate.getImgId());
            bindMessageText(context, viewHolder.messageText, plate);
            bindButtonsText(context, plate, viewHolder);
        }

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
            tv.setText(plate.getTextMsgId(context));
        }

        @Override
        public boolean isPersistable() {
            return true;
        }
    }

    public static class AddMailBox extends PlateBindDelegate {
        private static final long serialVersionUID = -2693945961967625527L;

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            viewHolder.plateImage.setImageResource(plate.getImgId());
            bindMessageText(context, viewHolder.messageText, plate);
            bindButtonsText(context, plate, viewHolder);
            // Runs after the resource image is set, so a plate with an image URL shows the loaded
            // image and one without keeps the resource image.
            loadPlateImage(context, viewHolder, plate);
        }

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
            tv.setText(plate.getTextMsgId(context));
        }

        @Override
        public boolean isPersistable() {
            return true;
        }
    }

    /**
     * The message is formatted from the current node's string with the app label as its argument;
     * SocialSharingDelegate inherits this.
     */
    public static class RateApp extends PlateBindDelegate {

        private static final long serialVersionUID = 3927448545637573369L;

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            viewHolder.plateImage.setImageResource(plate.getImgId());
            bindMessageText(context, viewHolder.messageText, plate);
            bindButtonsText(context, plate, viewHolder);
        }

	@Override
	protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
		String appName = context.getString(R.string.app_label_mail);
		// The current node's string must accept one format argument. For example, a node text
		// "Rate %1$s" becomes "Rate " followed by the app_label_mail string.
		tv.setText(context.getString(plate.getCurrentNode().getTextMsgId(), appName));
        }

        @Override
        public boolean isPersistable() {
            return false;
        }
    }

    /**
     * Binds exactly like Threads: image, message and buttons from the plate's resource ids.
     */
    public static class Stub extends PlateBindDelegate {
        private static final long serialVersionUID = 7565977922510735082L;

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            viewHolder.plateImage.setImageResource(plate.getImgId());
            bindMessageText(context, viewHolder.messageText, plate);
            bindButtonsText(context, plate, viewHolder);
        }

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
            tv.setText(plate.getTextMsgId(context));
        }

        @Override
        public boolean isPersistable() {
            return true;
        }
    }

    /**
     * Same binding as Stub, but not persistable.
     */
    public static class ContactPermissions extends PlateBindDelegate {

        private static final long serialVersionUID = 6510766658500890943L;

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            viewHolder.plateImage.setImageResource(plate.getImgId());
            bindMessageText(context, viewHolder.messageText, plate);
            bindButtonsText(context, plate, viewHolder);
        }

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
            tv.setText(plate.getTextMsgId(context));
        }

        @Override
        public boolean isPersistable() {
            return false;
        }
    }

    public static class TryBeta extends PlateBindDelegate {

        private static final long serialVersionUID = -697373615021294137L;

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            viewHolder.plateImage.setImageResource(plate.getImgId());
            bindMessageText(context, viewHolder.messageText, plate);
            bindButtonsText(context, plate, viewHolder);
        }

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
            tv.setText(plate.getTextMsgId(context));
        }

        @Override
        public boolean isPersistable() {
            return true;
        }
    }

    /**
     * Like the resource-driven delegates, except that the message depends on the Google accounts
     * that PlateShownChecker reports.
     */
    public static class AddGoogle extends PlateBindDelegate {

        private static final long serialVersionUID = 4723480029693945257L;

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            viewHolder.plateImage.setImageResource(plate.getImgId());
            bindMessageText(context, viewHolder.messageText, plate);
            bindButtonsText(context, plate, viewHolder);
        }

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
            Set<String> accountsSet = PlateShownChecker.getGoogleAccountNames(context);
            // Exactly one account gives the single-account text with that name; zero or two or
            // more accounts give the multiple-account text. For example, with no accounts the
            // multiple form is shown.
            if (accountsSet.size() == 1) {
                tv.setText(context.getString(R.string.add_google_plate_text_single, accountsSet.iterator().next()));
            } else {
                tv.setText(context.getString(R.string.add_google_plate_text_multiple));
            }
        }

        @Override
        public boolean isPersistable() {
            return true;
        }
    }

    /**
     * Shows a message, a single ok button and an image. It skips bindButtonsText and hides cancel
     * itself.
     */
    public static class SharingDelegate extends PlateBindDelegate {

        @Override
        public void bindViewHolder(Context context, PlateViewHolder viewHolder, @NonNull Plate plate) {
            bindMessageText(context, viewHolder.messageText, plate);
            viewHolder.cancelButton.setVisibility(View.GONE);
            viewHolder.okButton.setText(plate.getOkBtnTextId(context));
            // Stores the plate type's enum name on the ok button under plate_type_tag_key, so code
            // holding the button can tell which plate it belongs to.
            viewHolder.okButton.setTag(R.id.plate_type_tag_key, plate.getType().name());
            viewHolder.plateImage.setImageResource(plate.getImgId());
            // As in AddMailBox, the resource image is set first and then replaced only if the
            // plate has an image URL.
            loadPlateImage(context, viewHolder, plate);
        }

        @Override
        protected void bindMessageText(Context context, TextView tv, @NonNull Plate plate) {
            String textSource = context.getString(plate.getCurrentNode().getTextMsgId());
            // A non-empty summary wins over the node text. For example, an empty or null summary
            // shows the current node's string, while "3 new" shows "3 new".
            tv.setText(TextUtils.isEmpty(plate.getSummary()) ? textSource : plate.getSummary());
        }

        @Override
        public boolean isPersistable() {
            return true;
        }
    }

    /**
     * Keeps RateApp's formatted message and its false isPersistable, and changes only the button
     * labels.
     */
    public static class SocialSharingDelegate extends RateApp {

	@Override
	protected void bindButtonsText(Context context, Plate plate, PlateViewHolder viewHolder) {
		viewHolder.cancelButton.setVisibility(View.VISIBLE);
		viewHolder.cancelButton.setText(plate.getCancelBtnTextId(context));
		// Unlike the base version, the ok label comes from the current node's resource id rather
		// than from plate.getOkBtnTextId(context); cancel is still made visible and labelled from
		// the plate.
		viewHolder.okButton.setText(plate.getCurrentNode().getBtnOkTextId());
        }
    }
}
