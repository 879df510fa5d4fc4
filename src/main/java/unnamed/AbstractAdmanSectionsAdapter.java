/*
 * Flattens a list of banner sections into one row sequence for a list view. Each section gives a
 * header row, one row per banner that shouldShowBanner accepts, and a footer row when the section
 * has extra banners and hasSectionContent agrees. A section with none of these rows gives nothing,
 * not even a header. Every position lookup walks the sections from the start and recounts them.
 * getView dispatches on the row type to the three abstract view builders, and reports each banner
 * id as shown the first time its row is built.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AbstractAdmanSectionsAdapter", logLevel = Level.V)
public abstract class AbstractAdmanSectionsAdapter extends BaseAdapter {
    private List<BannerSection> sections;
    private final Context context;
    /**
     * Ids already reported through onBannerShown. setSections leaves this list as it is, so a
     * banner that survives into a new section list is not reported again.
     */
    private List<String> shownBannerIds = new ArrayList<>();

    public AbstractAdmanSectionsAdapter(List<BannerSection> sections, Context context) {
        this.sections = sections;
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public void setSections(List<BannerSection> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (BannerSection section : sections) {
            count += countSectionItems(section);
        }
        return count;
    }

    /**
     * Example: three banners, of which shouldShowBanner accepts two, plus extra banners that
     * hasSectionContent accepts, give 2 + 1 footer + 1 header = 4 rows. Both overridable
     * predicates run here and again during lookup, so they must give the same answers between
     * getCount and getItem.
     */
    private int countSectionItems(BannerSection section) {
        int count = 0;
        for (NativeAppwallBanner banner : section.getBanners()) {
            if (shouldShowBanner(banner)) {
                count++;
            }
        }
        if (section.hasExtraBanners() && hasSectionContent(section)) {
            count++;
        }
        if (count > 0) {
            //count a header
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Each section's row count is subtracted until the position falls inside a section. With
        // the four-row section above first, position 5 is offset 1 of the second section. Offset 0
        // is the header, the last offset may be the footer, and any other offset is accepted
        // banner number offset - 1. Returns null past the end.
        int sectionOffset = 0;
        for (BannerSection section : sections) {
            int offset = position - sectionOffset;
            if (offset < countSectionItems(section)) {
                if (offset == 0) {
                    return section;
                }
                if (isTrailingItem(section, offset)) {
                    return section;
                }
                return getBannerInSection(section, offset - 1);
            } else {
                sectionOffset += countSectionItems(section);
            }
        }
        return null;
    }

    private NativeAppwallBanner getBannerInSection(BannerSection section, int index) {
        int counter = 0;
        for (int i = 0; i < section.getBanners().size(); i++) {
            if (shouldShowBanner(section.getBanners().get(i))) {
                if (counter == index) {
                    return section.getBanners().get(i);
                }
                counter++;
            }
        }
        // Reached only when index is past the accepted banners, which happens if shouldShowBanner
        // answers differently than when the rows were counted.
        throw new IllegalArgumentException("index = " + index + ", section = " + section);
    }


    private boolean isTrailingItem(BannerSection section, int index) {
        // is section footer
        return (index == countSectionItems(section) - 1 && hasSectionContent(section) && section.hasExtraBanners());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the codes getItemViewType returns: 0 header, 1 banner, 2 footer.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int sectionOffset = 0;
        for (BannerSection section : sections) {
            int offset = position - sectionOffset;
            if (offset < countSectionItems(section)) {
                if (offset == 0) {
                    return 0;
                }
                if (isTrailingItem(section, offset)) {
                    return 2;
                }
                return 1;
            } else {
                sectionOffset += countSectionItems(section);
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // The row type decides how getItem's result is cast: a section for types 0 and 2, a banner
        // for type 1.
        switch (getItemViewType(position)) {
            case 0:
                result = getSectionView(position, (BannerSection) getItem(position), convertView, parent);
                break;
            case 1:
                NativeAppwallBanner banner = (NativeAppwallBanner) getItem(position);
                // Reported before the view is bound, and at most once per id until
                // resetShownBanners, however often the row is rebuilt while scrolling.
                if(!shownBannerIds.contains(banner.getId())) {
                    shownBannerIds.add(banner.getId());
                    onBannerShown(banner);
                }
                result = getBannerView(position, banner, convertView, parent);
                break;
            case 2:
                result = getFooterView(position, (BannerSection) getItem(position), convertView, parent);
                break;
            default:
                result = null;
        }
        return result;
    }

    protected void onBannerShown(NativeAppwallBanner banner) {
        final AdsManager2 adsManager = MyTargetAdsManager.from(getContext());
        adsManager.onBannerShown(banner);
    }

    public void resetShownBanners() {
        shownBannerIds.clear();
    }

    /**
     * Drops every section; banners shown again later are reported as shown again.
     */
    public void clear() {
        resetShownBanners();
        setSections(new ArrayList<BannerSection>());
    }

    /**
     * Decides whether a banner is displayed.
     *
     * @param banner appwall banner to be displayed
     * @return true, if banner should be displayed
     */
    protected boolean shouldShowBanner(NativeAppwallBanner banner) {
        return true;
    }

    protected boolean hasSectionContent(BannerSection section) {
        return !section.getExtraBanners().isEmpty();
    }

    protected abstract View getSectionView(int position, BannerSection section, View convertView, ViewGroup parent);

    protected abstract View getBannerView(int position, NativeAppwallBanner item, View convertView, ViewGroup parent);

    protected abstract View getFooterView(int position, BannerSection section, View convertView, ViewGroup parent);
}
