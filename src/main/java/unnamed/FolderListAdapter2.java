/*
 * Draws a sectioned list of promotional app banners: a title row per section, one row per banner,
 * and a closing "more" row per section. The base adapter decides which of the three view methods
 * runs for a position; this class only inflates and fills the rows. Banner and footer rows share
 * one layout and one holder type. Each time a banner row is drawn, an analytics event with its
 * position is also logged.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.target.nativeads.banners.NativeAppwallBanner;
import com.my.target.nativeads.models.ImageData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;

import tormail.mail.ru.R;

public class FolderListAdapter2 extends AbstractAdmanSectionsAdapter {
    private final LayoutInflater inflater;

    public FolderListAdapter2(Context context) {
        // Starts with an empty, mutable section list.
        this(context, new ArrayList<BannerSection>());
    }

    public FolderListAdapter2(Context context, List<BannerSection> sections) {
        super(sections, context);
        this.inflater = LayoutInflater.from(context);

    }

    @Override
    protected View getSectionView(int position, BannerSection section, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_section_item, parent, false);
            // Attaching a listener makes the section row clickable, so taps on a section title are
            // taken by the row itself and do nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        SectionViewHolder holder = getSectionHolder(convertView);
        holder.titleView.setText(section.getTitle());
        // The right label appears only when a main banner in the section has both highlight flags
        // set.
        holder.rightLabelView.setVisibility(section.hasHighlightedBanner() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class SectionViewHolder {
        TextView titleView;
        View rightLabelView;

        private SectionViewHolder() {
        }
    }

    /**
     * When a view's tag is set, it is used as the holder; otherwise a new holder is filled by
     * looking up the child views.
     */
    private SectionViewHolder getSectionHolder(View view) {
        SectionViewHolder holder;
        Object tag = view.getTag();
        if (tag == null) {
            holder = new SectionViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.text);
            holder.rightLabelView = view.findViewById(R.id.section_right_label);
        } else {
            holder = (SectionViewHolder) tag;
        }
        return holder;
    }

    @Analytics
    @Override
    protected View getBannerView(int position, NativeAppwallBanner banner, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }
        BannerViewHolder holder = getBannerHolder(convertView);
        holder.titleView.setText(banner.getTitle());
        // The description line is hidden when the text is null or empty.
        holder.descriptionView.setVisibility(TextUtils.isEmpty(banner.getDescription()) ? View.GONE : View.VISIBLE);
        holder.descriptionView.setText(banner.getDescription());
        bindIcon(holder.iconView, banner.getIcon());
        // The highlight marker and the cross-promotion icon exclude each other. A banner with a
        // cross icon shows that icon and never the marker; an unhighlighted banner without one
        // shows neither.
        holder.highlightView.setVisibility(banner.isItemHighlight() && banner.getCrossNotifIcon() == null ? View.VISIBLE : View.INVISIBLE);
        holder.crossIconView.setVisibility(banner.getCrossNotifIcon() == null ? View.INVISIBLE : View.VISIBLE);
        bindIcon(holder.crossIconView, banner.getCrossNotifIcon());

        Context ctx = getContext();
        // The LinkedHashMap keeps Action before adPosition in the logged event.
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("Action", String.valueOf("App_View"));
        data.put("adPosition", String.valueOf(position));
        // Nothing is logged for a DetachedContext. Every other draw of a banner row logs,
        // including redraws of the same position.
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("FolderList_Action", data);
        }
        return convertView;
    }

    private void bindIcon(ImageView iconView, ImageData image) {
        // A missing image, or one without a loaded bitmap, shows the placeholder icon.
        if (image == null || image.getBitmap() == null) {
            iconView.setImageResource(R.drawable.ic_adman_folders_placeholder);
        } else {
            iconView.setImageBitmap(image.getBitmap());
        }
    }

    @Override
    protected View getFooterView(int position, BannerSection section, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }
        BannerViewHolder holder = getBannerHolder(convertView);
        // The footer reuses the banner layout, so a recycled banner view can arrive here. Each
        // banner-only element must therefore be hidden or overwritten.
        holder.titleView.setText(getContext().getString(R.string.more));
        holder.iconView.setImageResource(R.drawable.ic_all_apps);
        holder.descriptionView.setVisibility(View.GONE);
        holder.highlightView.setVisibility(View.INVISIBLE);
        holder.crossIconView.setVisibility(View.INVISIBLE);
        return convertView;
    }

    private BannerViewHolder getBannerHolder(View view) {
        BannerViewHolder holder;
        Object tag = view.getTag();
        if (tag == null) {
            holder = new BannerViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.text);
            holder.iconView = (ImageView) view.findViewById(R.id.left_icon);
            holder.crossIconView = (ImageView) view.findViewById(R.id.icon_crosspromo);
            holder.highlightView = view.findViewById(R.id.icon_highlighted);
            holder.descriptionView = (TextView) view.findViewById(R.id.description);
        } else {
            holder = (BannerViewHolder) tag;
        }
        return holder;
    }

    static class BannerViewHolder {
        TextView titleView;
        ImageView iconView;
        ImageView crossIconView;
        TextView descriptionView;
        View highlightView;

        private BannerViewHolder() {
        }
    }
}
