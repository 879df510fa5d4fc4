/*
 * Feeds advertising banners into a RecyclerView list and hands each banner's ad work to a
 * per-banner controller. The adapter keeps the banner list and a map from banner to controller,
 * which getBinder fills on first use. Binding stores the banner in the holder and asks its
 * controller to fill the views, and attach, detach and shown events go to that same controller.
 * The row layout and holder type come from a strategy object picked from the avatar and snippet
 * settings; it is chosen when an observer registers and rebuilt, with a full redraw, when either
 * setting changes. Loading replaces the list only when the banner set differs, drops closed
 * banners and advances each banner's provider, while view, close and error events go to analytics
 * unless the context is a DetachedContext or an evaluator skips them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.BaseAdvertisingFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.ui.BannerDebugActivity;
import ru.pelraro.uikit.view.RecyclingImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "BannersAdapter")
public class BannersAdapter extends BaseQuickActionAdapter implements
        BannerListeners.ContentListener, BannerListeners.RefreshListener,
        BannerListeners.VisibilityListener, BannerListeners.CloseListener,
        BannerListeners.LoadingListener, BannerListener {

    private final Context context;
    /**
     * Backing list for positions and stable ids. updateBanners refills it in place and
     * onBannerClosed shrinks it, and getBanners returns this same list object.
     */
    private final List<AdvertisingBanner> banners = new ArrayList<AdvertisingBanner>();

    /**
     * Supplies the close quick action's listener. It is dereferenced in buildActions whenever a
     * banner can be closed, so it must be set before quick actions are built.
     */
    private BannerClickListenerFactory closeListener;
    /**
     * Current layout and holder strategy. It is only assigned in registerAdapterDataObserver and
     * the preference listener, so view type, inflation, holder creation and recycling all rely on
     * an observer having registered first.
     */
    private BannerStrategy viewStrategy;
    /**
     * Handed to every holder the strategies create, and called with that holder when its row is
     * clicked.
     */
    private ResultCallback3 holderListener;
    /**
     * One controller per banner, created lazily by getBinder. Banners are the keys, so their
     * equals and hashCode decide whether a controller is reused. Neither clearBanners nor
     * removeBanner removes entries.
     */
    private final Map<AdvertisingBanner, AdBannerController> binderMap = new HashMap<AdvertisingBanner, AdBannerController>();
    /**
     * Copied into a controller's visibility each time getBinder returns it; setLoading(true) turns
     * it off.
     */
    private boolean enabled = true;
    /**
     * Held weakly, so the adapter does not keep the activity alive. get() may return null, and
     * that null is passed on to new controllers.
     */
    private final WeakReference<Activity> activityRef;
    private boolean needBoldTitle;

    /**
     * Rebuilds the strategy and redraws every row when the avatar or snippet setting changes, so
     * rows switch to the matching layout; other keys are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("prefs_key_appearance_avatar".equals(key) || "prefs_key_appearance_snippets".equals(key)) {
                viewStrategy = selectStrategy();
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateQuickActionViewHolder(QuickActionView view, int viewType) {
        // The viewType argument is not consulted; the holder comes from the current strategy,
        // which serves every row.
        return createViewHolder(view, viewType);
    }

    public BannersAdapter(Context context, Activity activity) {
        super(context);
        this.context = context;
        // Stable ids come from getItemId, the id of each banner's current provider.
        setHasStableIds(true);
        activityRef = new WeakReference<Activity>(activity);
    }

    // Bit 0 stands for avatars, bit 1 for snippets.
    private int resolveViewType() {
        int avatarsMode = BaseSettingsActivity.isAvatarsEnabled(getContext()) ? 1 : 0;
        int snippetsMode = BaseSettingsActivity.isSnippetsEnabled(getContext()) ? 1 << 1 : 0;
        // Example: avatars on and snippets off give 1 + 0 = 1; both on give 1 + 2 = 3. The result
        // is always in the range 0 to 3 that selectStrategy handles.
        return  avatarsMode + snippetsMode;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, the strategy's value from 0 to 3, which matches
        // resolveViewType's bits.
        return viewStrategy.getViewType();
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        // Registers the preference listener and rebuilds the strategy, so registering an observer
        // is what first makes viewStrategy non-null.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(prefsListener);
        viewStrategy = selectStrategy();
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        // After this, setting changes no longer rebuild the strategy; viewStrategy keeps its last
        // value.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Factory hooks used by selectStrategy; subclasses can override them to supply other
     * strategies.
     */
    protected BannerStrategy<?> createAvatarStrategy() {
        return new AvatarStrategy();
    }

    protected BannerStrategy<?> createAvatarSnippetsStrategy() {
        return new AvatarSnippetsStrategy();
    }

    protected BannerStrategy<?> createDefaultStrategy() {
        return new DefaultStrategy();
    }

    protected BannerStrategy<?> createSnippetsStrategy() {
        return new SnippetsStrategy();
    }

    protected BannerStrategy<?> selectStrategy() {
        BannerStrategy strategy;
        // Example: snippets on and avatars off give 2, so createSnippetsStrategy is used. The
        // default branch is reached only if resolveViewType returns a value outside 0 to 3.
        switch (resolveViewType()) {
            case 0:
                strategy = createDefaultStrategy();
                break;
            case 1:
                strategy = createAvatarStrategy();
                break;
            case 2:
                strategy = createSnippetsStrategy();
                break;
            case 3:
                strategy = createAvatarSnippetsStrategy();
                break;
            default:
                throw new IllegalArgumentException("wrong view type - " + resolveViewType());
        }
        return strategy;
    }

    public void clearAndRefresh() {
        // Empties the list and redraws every row; the controllers in binderMap are kept.
        clearBanners();
        notifyDataSetChanged();
    }

    /**
     * Signals the banner's controller that the item was shown.
     */
    public void onItemShown(int position) {
        AdvertisingBanner banner = getBanner(position);
        // getBinder creates the controller if the banner has none yet. The position must be inside
        // the list, or get throws.
        getBinder(banner).onShown();
    }

    @Override
    public View inflateItemView(ViewGroup parent, int viewType) {
        return inflateItemView();
    }

    private View inflateItemView() {
        // Inflates with a null root, so the layout's root params are not resolved against a
        // parent. The layout comes from the current strategy, not from the viewType argument.
        return LayoutInflater.from(getContext()).inflate(viewStrategy.getLayoutRes(), null);
    }

    private <T extends BannerViewHolder> T buildHolder(ViewGroup parent, BannerStrategy<T> strategy) {
        // The strategy creates the holder first and then fills its view fields. Both receive the
        // same parent, so the ids are looked up in that view's tree.
        T holder = strategy.createHolder(parent);
        strategy.bindViews(holder, parent);
        return holder;
    }

    @Override
    public long getItemId(int position) {
        // Id of the banner's current provider, so it changes when moveToNext moves the banner to
        // another provider.
        return banners.get(position).getCurrentProvider().getId();
    }

    @Override
    public QuickActionAdapter createQuickActionAdapter(int position, BaseQuickActionAdapter.QuickActionClickListener listener) {
        // Actions are rebuilt from the banner at this position each time a row's quick action list
        // is requested.
        return new BaseQuickActionAdapter.QuickActionList(buildActions(position), listener);
    }

    private List<BaseQuickActionAdapter.QuickAction> buildActions(int position) {
        List<BaseQuickActionAdapter.QuickAction> quickActions = new ArrayList<BaseQuickActionAdapter.QuickAction>();
        AdvertisingBanner banner = getBanner(position);

        // Debug builds get an extra action that opens the banner debug screen, placed before the
        // close action.
        if (BannerDebugActivity.isDebugBuild()) {
            quickActions.add(new BaseQuickActionAdapter.QuickAction(R.drawable.ic_keyboard_toolbar_tabs_car, createDebugListener(banner)));
        }

        // Only closable banners get a delete action, and its listener comes from the factory given
        // to setCloseListener.
        if (banner.canBeClosed()) {
            final View.OnClickListener listener = closeListener.createClickListener(banner);
            quickActions.add(new BaseQuickActionAdapter.QuickAction(R.drawable.ic_action_delete_contrast, listener));
        }

        return quickActions;
    }

    @NonNull
    private View.OnClickListener createDebugListener(AdvertisingBanner banner) {
        // The listener gets the shared map, not a controller, so when it is clicked it sees
        // whatever controller exists for the banner at that moment, or none.
        return new DebugInfoClickListener(banner, binderMap);
    }

    @Override
    public int getItemCount() {
        return getBanners().size();
    }

    public List<AdvertisingBanner> getBanners() {
        return banners;
    }

    @Analytics
    public void bindItemView(BannerViewHolder holder, int position) {
        // Unbinds the holder from every known controller before rebinding, so no controller of an
        // earlier banner stays bound to this reused view.
        detachAll(holder);
        // The base class binds the quick action part of the row before the banner content is
        // bound.
        super.onBindViewHolder(holder, position);
        // Stores the banner in the holder and asks its controller to fill the views; see
        // bindBanner.
        bindViewHolder(holder, getBanner(position), viewStrategy);
        Context context = getContext();
        // Parameters keep insertion order: adSource from the holder's evaluator, then adIndex,
        // which is the adapter position, such as "0" for the first row.
        Map<String, String> params = new LinkedHashMap<String, String>();
        BaseAdvertisingFragment.HolderSourceEvaluator sourceEvaluator = new BaseAdvertisingFragment.HolderSourceEvaluator();
        params.put("adSource", String.valueOf(sourceEvaluator.evaluate(holder)));
        boolean skipped = sourceEvaluator.isSkipped();
        params.put("adIndex", String.valueOf(position));
        // The event is logged only outside a DetachedContext and when the evaluator has not
        // skipped it.
        if (!(context instanceof DetachedContext) && !skipped) {
            AnalyticsLoggerProvider.from(context).logEvent("MessageList_Banner_View", params);
        }
    }

    public BannerViewHolder createViewHolder(QuickActionView quickActionView, int position) {
        // The position argument is unused; the holder type depends only on the current strategy.
        return buildHolder(quickActionView, viewStrategy);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((BannerViewHolder) holder);
    }

    public void recycleViewHolder(BannerViewHolder holder) {
        // Base recycling runs first, then the strategy's own cleanup. For example, the avatar
        // strategies clear the avatar image.
        super.onViewRecycled(holder);
        viewStrategy.recycle(holder);
    }

    @Override
    @Analytics
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((BannerViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachViewHolder((BannerViewHolder) holder);
    }

    public void attachViewHolder(BannerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The banner is read from the holder, where bindBanner stored it, so a holder must be
        // bound before it is attached.
        attachBanner(holder, holder.getBanner());
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((BannerViewHolder) holder);
    }

    public void detachViewHolder(BannerViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Detach uses the banner stored in the holder, not the position, so it still reaches the
        // right controller after the list has changed.
        detachBanner(holder, holder.getBanner());
    }

    public int getBannerPosition(AdvertisingBanner banner){
        // indexOf uses equals, so an equal banner from newer content maps to its current position.
        // A missing banner throws instead of returning -1.
        int position = getBanners().indexOf(banner);
        if (position != -1){
            return position;
        }
        throw new IllegalStateException("Banner : " + banner + " doesn't exist in  current dataSet ");
    }

    public AdvertisingBanner getBanner(int position) {
        return banners.get(position);
    }

    @Override
    public Object getItemKey(int position) {
        // The key is the boxed stable id, which is the current provider's id.
        return getItemId(position);
    }

    protected <T extends BannerViewHolder> void bindViewHolder(T holder, AdvertisingBanner banner, BannerStrategy<T> strategy) {
        strategy.bindBanner(holder, banner);
    }

    protected <T extends BannerViewHolder> void attachBanner(T holder, AdvertisingBanner banner) {
        getBinder(banner).onBind(holder);
    }

    protected <T extends BannerViewHolder> void detachBanner(T holder, AdvertisingBanner banner) {
        getBinder(banner).onUnbind(holder);
    }

    @Override
    public void onBannersLoaded(BannersContent content) {
        updateBanners(content);
    }

    private boolean isSameContent(BannersContent content) {
        // Compares the two lists as sets in both directions, so order and duplicates are ignored.
        // For example, [A, B] and [B, A] count as the same content and leave the list untouched.
        return getBanners().containsAll(content.getBanners())
                && content.getBanners().containsAll(getBanners());
    }

    @Analytics
    public void updateBanners(BannersContent content) {
        if (content == null) {
            throw new IllegalArgumentException("Invalid arguments. Ads content == null");
        }

        // When the content differs, the list is rebuilt from a copy of the new banners with closed
        // ones removed. Unchanged content keeps the existing banners, their order and their
        // current providers.
        if (!isSameContent(content)) {
            clearBanners();
            List<AdvertisingBanner> newBanners = filterClosed(new ArrayList<AdvertisingBanner>(content.getBanners()));
            getBanners().addAll(newBanners);
            needBoldTitle = content.getSettings().needBoldTitle();
            // Calls moveToNext on each kept banner before the redraw, which can change the current
            // provider and with it the row's stable id.
            advanceBanners();
            notifyDataSetChanged();
        }

        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Whether the error event is sent depends on the evaluator's skip flag, which is read
        // after evaluate.
        InsertErrorEvaluator errorEvaluator = new InsertErrorEvaluator();
        params.put("Error", String.valueOf(errorEvaluator.evaluate(content)));
        boolean skipped = errorEvaluator.isSkipped();
        if (!(context instanceof DetachedContext) && !skipped) {
            AnalyticsLoggerProvider.from(context).logEvent("Bad_Ad_Error", params);
        }
    }

    private void advanceBanners() {
        for(AdvertisingBanner banner : banners) {
            banner.moveToNext();
        }
    }

    private List<AdvertisingBanner> filterClosed(List<AdvertisingBanner> banners) {
        List<AdvertisingBanner> result = new ArrayList<AdvertisingBanner>();
        for (AdvertisingBanner banner : banners) {
            // A close timestamp of 0 marks a banner that has not been closed, and any other value
            // drops it. Example: timestamps 0, 5 and 0 keep the first and third banners.
            if(banner.getCloseTimestamp() == 0) {
                result.add(banner);
            }
        }
        return result;
    }

    private void clearBanners() {
        // Only the list is cleared; binderMap keeps its controllers, so an equal banner that comes
        // back gets its old controller.
        banners.clear();
    }

    private void removeBanner(int position) {
        getBanners().remove(position);
        // Removes one row with an item-removed notification rather than a full refresh.
        notifyItemRemoved(position);
    }

    public Context getContext() {
        return context;
    }

    private <T extends BannerViewHolder> void detachAll(T holder) {
        for (AdBannerController controller : binderMap.values()) {
            controller.onUnbind(holder);
        }
    }

    private AdBannerController getBinder(AdvertisingBanner banner) {
        // On first use, builds a MultiProviderBannerBinder from the location of the banner's
        // content and the activity, if it is still reachable.
        AdBannerController binder = binderMap.get(banner);
        if (binder == null) {
            Advertising.Location location = banner.getBannersContent().getLocation();
            binder = new MultiProviderBannerBinder(getContext(), activityRef.get(), banner, location);
            binderMap.put(banner, binder);
        }
        // The enabled flag is pushed on every lookup, so setEnabled reaches a controller the next
        // time it is fetched, not immediately.
        binder.setVisible(getEnabled());
        return binder;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        // Only stores the flag; controllers pick it up on their next getBinder call.
        this.enabled = value;
    }

    @Override
    @Analytics
    public void onBannerClosed(AdvertisingBanner banner) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Close"));
        BaseAdvertisingFragment.BannerSourceEvaluator sourceEvaluator = new BaseAdvertisingFragment.BannerSourceEvaluator();
        params.put("adSource", String.valueOf(sourceEvaluator.evaluate(banner)));
        boolean sourceSkipped = sourceEvaluator.isSkipped();
        // The event is logged before removal because BannerIndexEvaluator needs the banner to
        // still be in the list; after removal indexOf would give "-1".
        BannerIndexEvaluator indexEvaluator = new BannerIndexEvaluator(getBanners());
        params.put("adIndex", String.valueOf(indexEvaluator.evaluate(banner)));
        boolean skipped = sourceSkipped || indexEvaluator.isSkipped();
        if (!(context instanceof DetachedContext) && !skipped) {
            AnalyticsLoggerProvider.from(context).logEvent("MessageList_Banner_Action", params);
        }
        // Removes the closed row. getBannerPosition throws if the banner is no longer in the list,
        // for example after a reload dropped it.
        removeBanner(getBannerPosition(banner));
    }

    @Override
    public void setLoading(boolean isLoading) {
        // While loading, controllers are marked not visible the next time they are fetched.
        setEnabled(!isLoading);
    }

    public void setCloseListener(BannerClickListenerFactory listener) {
        this.closeListener = listener;
    }

    /**
     * The Api-named setters delegate to the plain setters.
     */
    @Override
    public void setCloseListenerApi(BannerClickListenerFactory listener) {
        this.setCloseListener(listener);
    }

    public void setHolderListener(ResultCallback3 holderListener) {
        this.holderListener = holderListener;
    }

    @Override
    public void setHolderListenerApi(ResultCallback3<BannerViewHolder> holderListener) {
        this.setHolderListener(holderListener);
    }

    @Override
    public void reset() {
        // Empties the list and redraws it through clearAndRefresh.
        this.clearAndRefresh();
    }

    /**
     * Reports the banner's position in the list it was given, as text, such as "2" for the third
     * banner or "-1" if it is absent. It never skips the event.
     */
    static class BannerIndexEvaluator {

        private final List<AdvertisingBanner> banners;

        BannerIndexEvaluator(List<AdvertisingBanner> banners) {
            this.banners = banners;
        }

        public String evaluate(AdvertisingBanner banner) {
            return String.valueOf(banners.indexOf(banner));
        }

        public boolean isSkipped() {
            return false;
        }
    }

    // The error event is skipped whenever content was given.
    static class InsertErrorEvaluator {

        /**
         * Starts false and can only become true in evaluate, so isSkipped must be read after
         * evaluate.
         */
        private boolean skipped;

        public String evaluate(AdvertisingContent content) {
            if (content != null) {
                skipped = true;
            }
            // The returned label is the same for every content.
            return "Insert_In_Messages_List";
        }

        public boolean isSkipped() {
            return skipped;
        }
    }

    /**
     * Snippets without avatars: view type 2, text mode 1, image mode 2, a plain holder and nothing
     * to release on recycle.
     */
    class SnippetsStrategy extends BannerStrategy<BannerViewHolder> {

        private SnippetsStrategy() {
        }

        @Override
        protected int getViewType() {
            return 2;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_snippets;
        }

        @Override
        protected BannerViewHolder createHolder(ViewGroup parent) {
            return new BannerViewHolder(parent, holderListener, getTextMode(), getImageMode());
        }

        @Override
        protected int getImageMode() {
            return 2;
        }

        @Override
        protected int getTextMode() {
            return 1;
        }

        @Override
        protected void recycle(BannerViewHolder holder) {
        }


    }

    /**
     * Avatars with snippets: view type 3, the same text and image modes as SnippetsStrategy, and a
     * holder with an avatar view.
     */
    class AvatarSnippetsStrategy extends AvatarStrategyBase {

        private AvatarSnippetsStrategy() {
        }

        @Override
        protected AvatarBannerViewHolder createHolder(ViewGroup parent) {
            return createAvatarHolder(parent);
        }

        @Override
        protected int getViewType() {
            return 3;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_snippets_avatars;
        }

        @Override
        protected int getImageMode() {
            return 2;
        }

        @Override
        protected int getTextMode() {
            return 1;
        }

        protected AvatarBannerViewHolder createAvatarHolder(ViewGroup parent) {
            return new AvatarBannerViewHolder(parent, holderListener, getTextMode(), getImageMode());
        }
    }

    /**
     * Neither avatars nor snippets: view type 0, text mode 0, image mode 1.
     */
    class DefaultStrategy extends BannerStrategy<BannerViewHolder> {

        private DefaultStrategy() {
        }

        @Override
        protected int getViewType() {
            return 0;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner;
        }

        @Override
        protected BannerViewHolder createHolder(ViewGroup parent) {
            return new BannerViewHolder(parent, holderListener, getTextMode(), getImageMode());
        }

        @Override
        protected int getImageMode() {
            return 1;
        }

        @Override
        protected int getTextMode() {
            return 0;
        }

        @Override
        protected void recycle(BannerViewHolder holder) {
        }

    }

    /**
     * Avatars without snippets: view type 1, the same modes as DefaultStrategy, and an avatar
     * holder.
     */
    class AvatarStrategy extends AvatarStrategyBase {

        private AvatarStrategy() {
        }

        @Override
        protected AvatarBannerViewHolder createHolder(ViewGroup parent) {
            return createAvatarHolder(parent);
        }

        @Override
        protected int getViewType() {
            return 1;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_avatars;
        }


        @Override
        protected int getImageMode() {
            return 1;
        }

        @Override
        protected int getTextMode() {
            return 0;
        }


        protected AvatarBannerViewHolder createAvatarHolder(ViewGroup parent) {
            return new AvatarBannerViewHolder(parent, holderListener, getTextMode(), getImageMode());
        }
    }

    /**
     * Adds the avatar view to the shared view lookup and clears its image on recycle.
     */
    abstract class AvatarStrategyBase<T extends AvatarBannerViewHolder> extends BannerStrategy<T> {

        private AvatarStrategyBase() {
        }

        @Override
        protected void bindViews(T holder, View parent) {
            super.bindViews(holder, parent);
            // The avatar is looked up under the checkbox id, and its own recycling is turned off;
            // recycle clears the drawable instead, so a reused row starts without the previous
            // image.
            holder.avatarView = (RecyclingImageView) parent.findViewById(R.id.checkbox);
            holder.avatarView.disableRecycle();
        }

        @Override
        protected void recycle(T holder) {
            holder.avatarView.setImageDrawable(null);
        }

    }

    /**
     * Describes one row layout: its view type and layout resource, the text and image modes passed
     * to holders, how holders are made and cleaned up, and the view lookup they share.
     */
    abstract class BannerStrategy<T extends BannerViewHolder> {

        protected abstract int getViewType();

        protected abstract int getLayoutRes();

        protected abstract int getImageMode();

        protected abstract int getTextMode();

        protected abstract T createHolder(ViewGroup parent);

        protected abstract void recycle(T holder);

        /**
         * Looks up the common views by id inside parent; the avatar strategies extend this with
         * the avatar view.
         */
        protected void bindViews(T holder, View parent) {
            holder.root = (ViewGroup) parent.findViewById(R.id.item_root);
            holder.contentView = parent.findViewById(R.id.item_view_base_internal);
            holder.subjectView = (TextView) parent.findViewById(R.id.subject);
            holder.snippetView = (TextView) parent.findViewById(R.id.snippet);
            holder.installButton = (Button) parent.findViewById(R.id.install);
            holder.progressBar = (ProgressBar) parent.findViewById(R.id.progress_bar);
            holder.labelView = (TextView) parent.findViewById(R.id.label);
            holder.googleAdLabel = (TextView) parent.findViewById(R.id.google_ad_label);
            holder.appInstallAdView = (NativeAppInstallAdView) parent.findViewById(R.id.google_ad_application);
            holder.contentAdView = (NativeContentAdView) parent.findViewById(R.id.google_ad_content);
        }

        protected final void bindBanner(T holder, AdvertisingBanner banner) {
            // The holder keeps its banner for attach, detach and click handling.
            holder.banner = banner;
            // getBinder creates the controller if needed, and MultiProviderBannerBinder keeps this
            // holder so that later load results can rebind it.
            getBinder(banner).bindAdView(holder);
        }
    }

    /**
     * Row holder that routes a click on its parent to the holder listener, records positions
     * reported through OnPositionListener and switches between loading and content views.
     */
    public static class BannerViewHolder extends BaseQuickActionAdapter.QuickActionViewHolder implements View.OnClickListener, OnPositionListener {

        public ViewGroup root;
        public View contentView;
        public TextView subjectView;
        public TextView snippetView;
        public Button installButton;
        public TextView labelView;
        public TextView googleAdLabel;
        public NativeContentAdView contentAdView;
        public NativeAppInstallAdView appInstallAdView;

        /**
         * adPosition is set by onPositionSelected and index by onPositionChanged; each keeps the
         * last value received.
         */
        ProgressBar progressBar;
        int adPosition;
        int index;
        /**
         * Set by bindBanner and read on attach, on detach and when the avatar is loaded.
         */
        AdvertisingBanner banner;
        private final int textMode;
        private final int imageMode;
        final ResultCallback3<BannersAdapter.BannerViewHolder> listener;

        public BannerViewHolder(ViewGroup parent, ResultCallback3<BannersAdapter.BannerViewHolder> holderListener, int textMode, int imageMode) {
            super(parent);
            listener = holderListener;
            this.textMode = textMode;
            this.imageMode = imageMode;
            // The click listener goes on the parent passed in, the QuickActionView in this
            // adapter, so a tap anywhere on the row reaches onClick.
            parent.setOnClickListener(this);
        }

        public AdvertisingBanner getBanner() {
            return banner;
        }

        public int getAdPosition() {
            return adPosition;
        }

        @Override
        public void onPositionSelected(int index) {
            adPosition = index;
        }

        @Override
        public void onPositionChanged(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Calls the listener the adapter held when this holder was created; later changes to
            // the adapter's listener do not reach existing holders.
            this.listener.onResult(this);
        }

        /**
         * Shows only the progress bar. The text views and the button become INVISIBLE and keep
         * their space, while both native ad views become GONE.
         */
        public void showLoading() {
            progressBar.setVisibility(View.VISIBLE);
            labelView.setVisibility(View.INVISIBLE);
            subjectView.setVisibility(View.INVISIBLE);
            snippetView.setVisibility(View.INVISIBLE);
            installButton.setVisibility(View.INVISIBLE);
            googleAdLabel.setVisibility(View.INVISIBLE);
            appInstallAdView.setVisibility(View.GONE);
            contentAdView.setVisibility(View.GONE);
        }

        /**
         * Reverses showLoading for the adapter's own text views and button, but leaves the native
         * ad label and both native ad views GONE.
         */
        public void showContent() {
            progressBar.setVisibility(View.INVISIBLE);
            labelView.setVisibility(View.VISIBLE);
            subjectView.setVisibility(View.VISIBLE);
            snippetView.setVisibility(View.VISIBLE);
            installButton.setVisibility(View.VISIBLE);
            googleAdLabel.setVisibility(View.GONE);
            appInstallAdView.setVisibility(View.GONE);
            contentAdView.setVisibility(View.GONE);
        }

        private void applyStyle(CharSequence subject, CharSequence snippet, CharSequence action, @ColorInt int color, @ColorInt int strokeColor,
                                boolean visibleAction, @DrawableRes int background, @DrawableRes int actionBackground,
                                @StringRes int label) {

            subjectView.setText(subject);
            snippetView.setText(snippet);
            installButton.setText(action);
            installButton.setTextColor(color);
            installButton.setBackgroundResource(actionBackground);

            // This check must come after setBackgroundResource because it inspects the drawable
            // just applied. The stroke width is the action_bar_divider_top_margin dimension in
            // pixels.
            if (installButton.getBackground() instanceof GradientDrawable) {
                int strokeWidth = itemView.getContext()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.action_bar_divider_top_margin);
                ((GradientDrawable) installButton.getBackground())
                        .setStroke(strokeWidth, strokeColor);
            }

            // visibleAction chooses between VISIBLE and GONE and overrides what showContent set.
            if (visibleAction) {
                installButton.setVisibility(View.VISIBLE);
            } else {
                installButton.setVisibility(View.GONE);
            }

            labelView.setText(label);
            backgroundView.setBackgroundResource(background);
        }

        /**
         * iconUrl is ignored here; AvatarBannerViewHolder overrides this method to load it as the
         * avatar.
         */
        public void bindContent(CharSequence subject, CharSequence snippet, CharSequence actionText, @ColorInt int buttonTextColor, @ColorInt int buttonStrokeColor,
                                boolean visibleAction, @DrawableRes int background, String iconUrl, @DrawableRes int actionBackground, @StringRes int label) {
            applyStyle(subject, snippet, actionText, buttonTextColor, buttonStrokeColor, visibleAction, background, actionBackground, label);
        }

        public int getImageMode() {
            return imageMode;
        }

        public int getTextMode() {
            return textMode;
        }
    }

    static class DebugInfoClickListener implements View.OnClickListener {

        private final AdvertisingBanner banner;
        private final Map<AdvertisingBanner, AdBannerController> binderMap;

        DebugInfoClickListener(AdvertisingBanner banner, Map<AdvertisingBanner, AdBannerController> binderMap) {
            this.banner = banner;
            this.binderMap = binderMap;
        }

        @Override
        public void onClick(View v) {
            final Context context = v.getContext();
            Intent intent = new Intent(v.getContext(), BannerDebugActivity.class);

            AdBannerController binder = binderMap.get(banner);
            // Opens the debug screen with the current provider's name only when the banner has a
            // controller that reports media support; otherwise it shows a short toast.
            if (binder != null && binder.isMediaSupported()) {
                intent.putExtra("extra_info", binder.getProviderName());
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Ads not found", Toast.LENGTH_SHORT).show();
            }
        }

    }

    public static class AvatarBannerViewHolder extends BannerViewHolder {

        public RecyclingImageView avatarView;

        public AvatarBannerViewHolder(ViewGroup parent, ResultCallback3 holderListener, int textMode, int imageMode) {
            super(parent, holderListener, textMode, imageMode);
        }

        /**
         * The avatar follows the text views: hidden while loading and shown with the content.
         */
        @Override
        public void showLoading() {
            super.showLoading();
            avatarView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void showContent() {
            super.showContent();
            avatarView.setVisibility(View.VISIBLE);
        }

        @Override
        public void bindContent(CharSequence subject, CharSequence snippet, CharSequence actionText, @ColorInt int buttonTextColor, @ColorInt int buttonStrokeColor,
                                boolean visibleAction, @DrawableRes int background, String iconUrl, @DrawableRes int actionBackground, @StringRes int label) {
            super.bindContent(subject, snippet, actionText, buttonTextColor, buttonStrokeColor, visibleAction, background, iconUrl, actionBackground, label);
            loadAvatar(itemView.getContext(), iconUrl);
        }

        public void loadAvatar(Context context, String iconUrl) {
            // The loader comes from the application object, so the context's application must be a
            // MailApplication or the cast throws.
            MailImageLoader imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
            final BitmapViewCallback callback = new BitmapViewCallback(avatarView);
            callback.setPlaceholderRes(R.drawable.avatar_ad);
            // The requested size is the avatar view's current height, which is 0 before layout.
            // The downloader is chosen by the type of the banner's current provider.
            imageLoader.loadWithDownloader(context, callback, iconUrl, avatarView.getHeight(), getBanner().getCurrentProvider().getType().getAvatarDownloader());
        }
    }

}
