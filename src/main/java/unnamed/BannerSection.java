/*
 * Groups promotional banners under a title, keeping a main list, a separate extra list and an
 * expanded flag. Banners are appended through the add methods and read back as the live lists.
 * hasHighlightedBanner scans only the main list, and equality and hashing cover all four fields.
 */
package unnamed;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

    @LogConfig(logLevel = Level.V, logTag = "Section")
    public class BannerSection {
        /**
         * Main banners in insertion order; getBanners hands out this list itself, so a caller's
         * changes show up here.
         */
        private List<NativeAppwallBanner> banners = new ArrayList<NativeAppwallBanner>();
        private ArrayList<NativeAppwallBanner> extraBanners = new ArrayList<NativeAppwallBanner>();
        private String title;
        /**
         * No getter reads this flag; it only takes part in equals and hashCode.
         */
        private boolean expanded;

        public List<NativeAppwallBanner> getBanners() {
            return banners;
        }

        public void addBanner(NativeAppwallBanner banner) {
            banners.add(banner);
        }

        public ArrayList<NativeAppwallBanner> getExtraBanners() {
            return extraBanners;
        }

        public void addExtraBanner(NativeAppwallBanner banner) {
            extraBanners.add(banner);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        /**
         * True when at least one main banner has both highlight flags set; extra banners are not
         * checked, and an empty list gives false. The loop keeps going after a match.
         */
        public boolean hasHighlightedBanner() {
            boolean result = false;
            for (NativeAppwallBanner banner : banners) {
                result |= banner.isItemHighlight() && banner.isRequireCategoryHighlight();
            }
            return result;
        }

        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BannerSection)) return false;

            BannerSection section = (BannerSection) o;

            if (expanded != section.expanded) return false;
            // Both list comparisons use List.equals, so the same banners in another order make two
            // sections unequal.
            if (extraBanners != null ? !extraBanners.equals(section.extraBanners) : section.extraBanners != null)
                return false;
            if (banners != null ? !banners.equals(section.banners) : section.banners != null)
                return false;
            if (title != null ? !title.equals(section.title) : section.title != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds in the same four fields that equals compares, so equal sections get equal
            // hashes.
            int result = 31 * (title != null ? title.hashCode() : 0);
            result = 31 * (result + (expanded ? 1 : 0));
            result = 31 * (result + (banners != null ? banners.hashCode() : 0));
            result = result + (extraBanners != null ? extraBanners.hashCode() : 0);
            return result;
        }

        public boolean hasExtraBanners() {
            return !extraBanners.isEmpty();
        }
    }
