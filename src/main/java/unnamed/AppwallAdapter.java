/*
 * Turns a list of app-wall banners into rows for a list view and reports each banner as shown the
 * first time its row is built. getView inflates a row only when no recycled view is passed in,
 * keeps that row's child views in an AppwallHolder stored as the view tag, and fills the row from
 * the banner at that position. Icons come only from bitmaps the banner already holds. setBanners
 * swaps the backing list and asks the attached view to redraw. The set of reported ids is kept
 * across swaps, so a banner reported once is not reported again after the list is replaced.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.target.nativeads.banners.NativeAppwallBanner;
import com.my.target.nativeads.models.ImageData;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

public class AppwallAdapter extends BaseAdapter {

    private final MailImageLoader imageLoader;

    private List<NativeAppwallBanner> banners;

    private final LayoutInflater inflater;

    private final int iconSize;

    private final Context context;

    private final CommonDataManager dataManager;

    /**
     * Ids already passed to onBannerShown, checked with a linear contains, so each lookup grows
     * with the number of banners seen.
     */
    private List<String> shownIds = new ArrayList<String>();

    /**
     * The list is kept by reference, not copied; getCount and getView read it directly.
     */
    public AppwallAdapter(List<NativeAppwallBanner> banners, Context context) {
        this.banners = banners;
        this.imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        this.inflater = LayoutInflater.from(context);
        this.iconSize = (int) context.getResources().getDimension(R.dimen.adman_all_apps_item_icon_size);
        this.context = context;
        this.dataManager = CommonDataManager.from(context);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    public NativeAppwallBanner getBanner(int position) {
        return banners.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getBanner(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once setBanners replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppwallHolder holder;
        if (convertView == null) {
            // A null root means the row is not attached here; the list view attaches the returned
            // view itself.
            convertView = inflater.inflate(R.layout.adman_all_apps_list_item, null);
            holder = new AppwallHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.crossIcon = (ImageView) convertView.findViewById(R.id.icon_crosspromo);
            convertView.setTag(holder);
        }

        NativeAppwallBanner banner = banners.get(position);
        
        // The holder is read back from the tag on both paths, so a recycled row reuses the views
        // looked up when it was first inflated.
        holder = (AppwallHolder) convertView.getTag();

        loadIcon(holder.icon, banner.getIcon());
        holder.title.setText(banner.getTitle());
        // An empty or null description collapses the field with GONE, so the row shrinks instead
        // of leaving a blank line; the text is still set either way.
        holder.description.setVisibility(TextUtils.isEmpty(banner.getDescription()) ? View.GONE : View.VISIBLE);
        holder.description.setText(banner.getDescription());
        // INVISIBLE keeps the cross icon's space, so rows with and without it line up the same.
        holder.crossIcon.setVisibility(banner.getCrossNotifIcon() == null ? View.INVISIBLE : View.VISIBLE);
        loadIcon(holder.crossIcon, banner.getCrossNotifIcon());

        // Report each banner as shown only once
        if (!shownIds.contains(banner.getId())) {
            shownIds.add(banner.getId());
            MyTargetAdsManager.from(context).onBannerShown(banner);
        }
        return convertView;
    }

    /**
     * A null ImageData or one with no bitmap yet shows the placeholder; nothing is fetched here,
     * so the real image appears only when getView runs again after the bitmap exists.
     */
    private void loadIcon(ImageView icon, ImageData imageData) {
        if (imageData != null && imageData.getBitmap() != null) {
            icon.setImageBitmap(imageData.getBitmap());
        } else {
            icon.setImageResource(R.drawable.ic_adman_all_apps_placeholder);
        }
    }

    /**
     * Replacing the list does not clear shownIds, so banners already reported stay reported.
     */
    public void setBanners(List<NativeAppwallBanner> banners) {
        this.banners = banners;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so findViewById runs only once per inflated row.
     */
    static class AppwallHolder {
        ImageView icon, crossIcon;
        TextView title, description;

        private AppwallHolder() {
        }
    }

}
