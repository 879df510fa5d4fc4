/*
 * Keeps the entries from f.a() whose class can be loaded and extends the base class required for
 * the entry's placement type, and creates instances from those entries by reflection. The set is
 * filled once in the static initializer and only read afterwards. Because of that, getAdapterNames
 * can cache one comma-joined name list per placement type without the cache going stale.
 */
package unnamed;

import com.facebook.ads.internal.server.AdPlacementType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdAdapters {

    /**
     * Filled only in the static initializer; as a HashSet its iteration order is unspecified.
     */
    private static final Set<com.facebook.ads.internal.adapters.f> supportedAdapters = new HashSet<com.facebook.ads.internal.adapters.f>();
    /**
     * Lazy per-type cache for getAdapterNames; the ConcurrentHashMap allows cached entries to be
     * read and written from several threads.
     */
    private static final Map<AdPlacementType, String> placementTypeNames = new ConcurrentHashMap<AdPlacementType, String>();

    static {
        for (com.facebook.ads.internal.adapters.f info : com.facebook.ads.internal.adapters.f.a()) {
            Class<?> expectedClass = null;
            // Entries whose l value is none of these five cases keep expectedClass null and are
            // left out of the set.
            switch (info.l) {

                case BANNER:
                    expectedClass = BaseBannerAdapter.class;
                    break;
                case INTERSTITIAL:
                    expectedClass = InterstitialAd2.class;
                    break;
                case NATIVE:
                    expectedClass = NativeAd2.class;
                    break;
                case INSTREAM:
                    expectedClass = InstreamAdBase.class;
                    break;
                case REWARDED_VIDEO:
                    expectedClass = RewardedVideoAdapter.class;
                    break;
                default:
                    break;
            }
            if (expectedClass != null) {
                Class<?> adapterClass = info.i;
                // When the entry's i is null the class is loaded by the name held in j; a failed
                // load leaves adapterClass null, which excludes the entry.
                if (adapterClass == null) {
                    try {
                        adapterClass = Class.forName(info.j);
                    } catch (ClassNotFoundException e) {
                        // this will lead to skip such class
                    }
                }
                // Leaves out classes that do not derive from the base class required for their
                // placement type.
                if ((adapterClass != null) && expectedClass.isAssignableFrom(adapterClass)){
                    supportedAdapters.add(info);
                }
            }
        }
    }

    public static AdHolder createAdapter(com.facebook.ads.internal.adapters.e adapterName, AdPlacementType placementType) {
        // Instantiates through the no-argument constructor and casts to AdHolder; any exception on
        // the way, from loading, construction or the cast, is printed and the method returns null.
        try {
            com.facebook.ads.internal.adapters.f info = findAdapterInfo(adapterName, placementType);
            if ((info != null) && supportedAdapters.contains(info)) {
                Class<?> adapterClass = info.i;
                if (adapterClass == null) {
                    adapterClass = Class.forName(info.j);
                }
                return (AdHolder) adapterClass.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static AdHolder createAdapterFromName(String adapterName, AdPlacementType placementType) {
        // Passes the result of e.a(adapterName) on to createAdapter.
        com.facebook.ads.internal.adapters.e adapter = com.facebook.ads.internal.adapters.e.a(adapterName);
        return createAdapter(adapter, placementType);
    }

    public static String getAdapterNames(AdPlacementType type) {
        String result;
        // Computed on the first request for a type. Two concurrent first calls may both compute
        // the string, but they get the same result because the set no longer changes.
        if (placementTypeNames.containsKey(type)) {
            result = placementTypeNames.get(type);
        } else {
            // The set collapses duplicate names, and the join follows HashSet order, so two names
            // X and Y may come out as X,Y or as Y,X.
            Set<String> names = new HashSet<String>();
            for (com.facebook.ads.internal.adapters.f info : supportedAdapters) {
                if (info.l == type) {
                    names.add(info.k.toString());
                }
            }
            result = StringUtils.join(names, ",");
            placementTypeNames.put(type, result);
        }
        return result;
    }

    private static com.facebook.ads.internal.adapters.f findAdapterInfo(com.facebook.ads.internal.adapters.e adapterName, AdPlacementType placementType) {
        for (com.facebook.ads.internal.adapters.f info : supportedAdapters) {
            // The first entry that matches both k and the placement type wins.
            if ((info.k == adapterName) && (info.l == placementType)) {
                return info;
            }
        }
        return null;
    }

}
