/*
 * Turns a server advertising JSON object into either BannersContent or an Interstitial, choosing
 * the branch from its "type" field. Problems found while parsing go into an error set that callers
 * read afterwards through getErrors. parseContent drives the work: each branch parses its
 * "content" object and then stamps the "location". Provider arrays from either branch go through
 * parseProviderSet and are then bound to their owner through ParsedProviders. ParsedProviders also
 * tags the identity configs with the ad type, and with the array index for banners, before they
 * join the error set.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AdsProviderParser;
import unnamed.AdsStatisticParser;
import unnamed.JsonParser;
import unnamed.AdIdentity;
import unnamed.AdReporter;
import unnamed.JsonErrorReporter;

@LogConfig(logTag = "AdvertisingParser", logLevel = Level.D)
public class AdvertisingParser extends JsonParser {

    /**
     * Grows across every parse call on this instance and is never cleared here. Insertion order is
     * kept, and equal reporters are stored only once.
     */
    private Set<AdReporter> errors = new LinkedHashSet<AdReporter>();

    @Override
    public Object parse(JSONObject serverResponse) throws JSONException {
        // Delegates to parseContent. The result is a BannersContent, an Interstitial, or null when
        // that branch's JSON was malformed.
        return parseContent(serverResponse);
    }

    /**
     * Returns the field itself, so callers see later additions and can change the set.
     */
    public Set<AdReporter> getErrors() {
        return errors;
    }

    /**
     * A missing "type" throws JSONException, and a type name that matches no constant throws
     * IllegalArgumentException from valueOf; both escape this method. Inside the branches, a
     * JSONException from the content or location is swallowed: a JSON error reporter is recorded
     * and null is returned instead.
     */
    public AdvertisingContent parseContent(JSONObject jsonObject) throws JSONException {
        // Locale.ROOT keeps the upper-casing independent of the device locale, e.g. "banners"
        // becomes BANNERS.
        final Advertising.Type type = Advertising.Type.valueOf(jsonObject.getString("type").toUpperCase(Locale.ROOT));
        AdvertisingContent result;
        switch (type) {
            case BANNERS:
                try {
                    final BannersContent bannersContent = parseBanners(jsonObject.getJSONObject("content"));
                    bannersContent.setLocation(Advertising.Location.valueOf(jsonObject.getString("location").toUpperCase()));
                    result = bannersContent;
                } catch (NoBannersException e) {
                    throw e;
                } catch (JSONException e) {
                    errors.add(JsonErrorReporter.getInstance());
                    result = null;
                }
                break;
            case INTERSTITIAL:
                try {
                    final Interstitial interstitialContent = parseInterstitial(jsonObject.getJSONObject("content"));
                    interstitialContent.setLocation(Advertising.Location.valueOf(jsonObject.getString("location").toUpperCase()));
                    result = interstitialContent;
                } catch (JSONException e) {
                    errors.add(JsonErrorReporter.getInstance());
                    result = null;
                }
                break;
            // Any Type constant other than the two handled above ends parsing with a
            // JSONException.
            default:
                throw new JSONException("Unknown type " + type);
        }
        return result;
    }

    /**
     * Here "adSource" is required, since getJSONArray throws when it is absent; for banners it is
     * optional. A missing "statistics" array yields an empty list.
     */
    private Interstitial parseInterstitial(JSONObject jsonObject) throws JSONException {
        final Interstitial interstitial = new Interstitial();
        interstitial.setTimeout(parseTimeout(jsonObject));
        // Passing the interstitial gives each provider a back-reference to it and types each
        // config as INTERSTITIAL.
        final ParsedProviders providers = parseProviders(jsonObject.getJSONArray("adSource"), interstitial);
        interstitial.setProviders(providers.getProviders());
        // Provider configs join the shared error set; interstitial configs get no banner position.
        if (providers.hasConfigs()) {
            errors.addAll(providers.getConfigs());
        }
        final Collection<AdsStatistic> statistics = jsonObject.has("statistics") ? parseInterstitialStatistics(interstitial, jsonObject.getJSONArray("statistics")) : new ArrayList<AdsStatistic>();
        interstitial.setStatistics(statistics);
        return interstitial;
    }

    /**
     * Yields 0 when "settings" is missing or has no "timeout". For example, {"settings":{}} gives
     * 0 and {"settings":{"timeout":3000}} gives 3000.
     */
    private long parseTimeout(JSONObject jsonObject) {
        final JSONObject settings = jsonObject.optJSONObject("settings");
        return settings != null ? settings.optLong("timeout", 0) : 0;
    }

    @NonNull
    private ParsedProviders parseProviders(JSONArray jsonProviders, Interstitial interstitial) throws JSONException {
        final ParsedProviders parsedProviders = parseProviderSet(jsonProviders);
        return parsedProviders.attachToInterstitial(interstitial);
    }

    /**
     * Statistics are parsed before the banner check, so a malformed "statistics" object fails with
     * a plain JSONException even when banners are missing. A missing or empty "banners" array
     * throws NoBannersException. "settings" is required and is read last, after the banner list
     * exists.
     */
    public BannersContent parseBanners(JSONObject jsonContent) throws JSONException {
        final BannersContent bannersContent = new BannersContent();

        final JSONObject json_statistics = jsonContent.optJSONObject("statistics");
        bannersContent.setStatistics(json_statistics != null ? parseStatistics(json_statistics) : new ArrayList<AdsStatistic>());

        final JSONArray json_banners = jsonContent.optJSONArray("banners");

        // Only the raw array is checked here. If every banner is later dropped for having no
        // providers, the list ends up empty and no exception is thrown.
        if(json_banners == null || json_banners.length() == 0) {
            throw new NoBannersException("empty banners array!");
        }

        bannersContent.setAdvertisingBanners(parseBannerList(bannersContent, json_banners));
        bannersContent.setAdvertisingSettings(parseSettings(bannersContent, jsonContent.getJSONObject("settings")));
        return bannersContent;
    }

    /**
     * The raw array index is passed as the position, so positions on error configs match the
     * server array even after banners are dropped. For example, from [A without adSource, B] only
     * B is kept, and B's configs get position 1. Any configs a dropped banner produced were
     * already added to the error set in parseBanner.
     */
    private List<AdvertisingBanner> parseBannerList(BannersContent bannersContent, JSONArray jsonBanners) throws JSONException {
        final List<AdvertisingBanner> result = new ArrayList<AdvertisingBanner>();
        for (int i = 0; i < jsonBanners.length(); i++) {
            final AdvertisingBanner banner = parseBanner(bannersContent, jsonBanners.getJSONObject(i), i);
            if (banner.getAdsProviders().size() > 0) {
                result.add(banner);
            }
        }
        return result;
    }

    /**
     * Reads exactly three required URL keys, "inject_fail", "request_timeout_fail" and
     * "external_provider_error", into one AdsStatistic each, in that order. Any missing key throws
     * JSONException, so no partial list is returned. Unlike the per-banner statistics, these are
     * not linked to a banner.
     */
    private Collection<AdsStatistic> parseStatistics(JSONObject jsonStatistics) throws JSONException {
        final Collection<AdsStatistic> result = new ArrayList<AdsStatistic>();
        final String injectFailUrl = jsonStatistics.getString("inject_fail");
        final AdsStatistic injectFail = new AdsStatistic();
        injectFail.setActionType(AdsStatistic.ActionType.INJECT_MIN_LETTER_ERROR);
        injectFail.setUrl(injectFailUrl);
        result.add(injectFail);
        final AdsStatistic requestFail = new AdsStatistic();
        final String requestFailUrl = jsonStatistics.getString("request_timeout_fail");
        requestFail.setUrl(requestFailUrl);
        requestFail.setActionType(AdsStatistic.ActionType.REQUEST_TIMEOUT_ERROR);
        result.add(requestFail);

        final AdsStatistic externalFail = new AdsStatistic();
        final String externalFailUrl = jsonStatistics.getString("external_provider_error");
        externalFail.setActionType(AdsStatistic.ActionType.EXTERNAL_PROVIDER_ERROR);
        externalFail.setUrl(externalFailUrl);
        result.add(externalFail);
        return result;
    }

    /**
     * Links each parsed statistic back to its banner; parseInterstitialStatistics does the same
     * for an interstitial.
     */
    private Collection<AdsStatistic> parseBannerStatistics(AdvertisingBanner banner, JSONArray jsonStatistics) throws JSONException {
        final Collection<AdsStatistic> statistics = parseStatisticsArray(jsonStatistics);
        for(AdsStatistic statistic : statistics) {
            statistic.setBanner(banner);
        }
        return statistics;
    }

    private Collection<AdsStatistic> parseInterstitialStatistics(Interstitial interstitial, JSONArray jsonStatistics) throws JSONException {
        final Collection<AdsStatistic> statistics = parseStatisticsArray(jsonStatistics);
        for(AdsStatistic statistic : statistics) {
            statistic.setInterstitial(interstitial);
        }
        return statistics;
    }

    /**
     * Shared by the banner and interstitial paths; callers then set the owner on each returned
     * statistic.
     */
    private Collection<AdsStatistic> parseStatisticsArray(JSONArray jsonStatistics) throws JSONException {
        return new AdsStatisticParser().parse(jsonStatistics);
    }

    /**
     * "can_be_closed" is required. "sender_regex" is optional, and optString gives an empty string
     * when it is absent. Statistics are linked to the banner before providers are parsed. Without
     * "adSource" the banner gets an empty provider list, which makes parseBannerList drop it.
     */
    public AdvertisingBanner parseBanner(BannersContent bannersContent, JSONObject jsonBanner, int position) throws JSONException {
        final AdvertisingBanner banner = new AdvertisingBanner();
        final boolean canBeClosed = jsonBanner.getBoolean("can_be_closed");
        final String senderPattern = jsonBanner.optString("sender_regex");
        banner.setSenderPattern(senderPattern);
        banner.setCanBeClosed(canBeClosed);

        final JSONArray jsonStatistics = jsonBanner.optJSONArray("statistics");

        final Collection<AdsStatistic> statistics = jsonStatistics != null ? parseBannerStatistics(banner, jsonStatistics) : new ArrayList<AdsStatistic>();
        banner.setStatistics(statistics);

        final JSONArray adProvider = jsonBanner.optJSONArray("adSource");
        if (adProvider != null) {
            final ParsedProviders parsedProviders = parseBannerProviders(banner, adProvider);
            banner.setAdsProviders(parsedProviders.getProviders());
            if (parsedProviders.hasConfigs()) {
                // withPosition stamps the index on each config in place before they join the error
                // set. Each recorded config then carries the banner's array index alongside the
                // BANNERS type.
                errors.addAll(parsedProviders.withPosition(position).getConfigs());
            }
        } else {
            banner.setAdsProviders(Collections.<AdsProvider>emptyList());
        }
        banner.setBannersContent(bannersContent);
        return banner;
    }

    private ParsedProviders parseBannerProviders(AdvertisingBanner banner, JSONArray adProvider) throws JSONException {
        final ParsedProviders parsedProviders = parseProviderSet(adProvider);
        return parsedProviders.attachToBanner(banner);
    }

    /**
     * Reads the configs from the same parser instance only after parse has run, and bundles both
     * so the caller can attach them to an owner.
     */
    private ParsedProviders parseProviderSet(JSONArray adProviders) throws JSONException {
        final AdsProviderParser parser = new AdsProviderParser();
        final List<AdsProvider> adProvidersList = parser.parse(adProviders);
        final Collection<AdIdentity> configs = parser.getConfigs();
        return new ParsedProviders(adProvidersList, configs);
    }

    /**
     * Every setting is optional: missing ints and longs become 0, "bold_title" becomes false, and
     * "allowed_folders" falls back to ALL. lastRefresh is stamped with the current time, so it
     * records when the response was parsed.
     */
    private AdvertisingSettingsImpl parseSettings(BannersContent bannersContent, JSONObject jsonObject) throws JSONException {
        final AdvertisingSettingsImpl advertisingSettings = new AdvertisingSettingsImpl();

        advertisingSettings.setFirstBannerPosition(jsonObject.optInt("first"));
        advertisingSettings.setInterval(jsonObject.optInt("interval"));
        advertisingSettings.setNeedBoldTitle(jsonObject.optBoolean("bold_title"));
        advertisingSettings.setLetterInjectionMin(jsonObject.optInt("min_letters_for_injection"));
        advertisingSettings.setAllowedFolders(parseAllowedFoldersOrDefault(jsonObject, AdvertisingSettingsImpl.AllowedFolders.ALL));
        advertisingSettings.setBannerTtl(jsonObject.optInt("banners_ttl"));
        advertisingSettings.setCloseTimeout(jsonObject.optLong("close_duration"));
        advertisingSettings.setPrefetch(jsonObject.optInt("prefetch_before"));
        // The flag is inverted, so an absent "disable_foreground_reload" leaves foreground reload
        // enabled.
        advertisingSettings.setForegroundReloadEnabled(!jsonObject.optBoolean("disable_foreground_reload"));
        advertisingSettings.setLastRefresh(System.currentTimeMillis());
        advertisingSettings.setBannersContent(bannersContent);
        return advertisingSettings;
    }

    /**
     * Upper-cases with Locale.ROOT before valueOf. A value naming no constant throws
     * IllegalArgumentException, which the JSONException handler in parseContent does not catch.
     */
    private AdvertisingSettingsImpl.AllowedFolders parseAllowedFolders(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Incorrect argument. value == null");
        }
        return AdvertisingSettingsImpl.AllowedFolders.valueOf(value.toUpperCase(Locale.ROOT));
    }

    /**
     * has() is checked first, so only a missing key falls back to the default; a key that is
     * present must name a valid constant.
     */
    private AdvertisingSettingsImpl.AllowedFolders parseAllowedFoldersOrDefault(JSONObject json, AdvertisingSettingsImpl.AllowedFolders defaultValue) throws JSONException {
        return json.has("allowed_folders") ? parseAllowedFolders(json.getString("allowed_folders")) : defaultValue;
    }

    /**
     * As a JSONException it passes through the parser's throws clauses, yet parseContent lets it
     * escape instead of turning it into a null result.
     */
    public static class NoBannersException extends JSONException {
        public NoBannersException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Bundles the providers and identity configs from one adSource array. Every mutator changes
     * the contained objects in place and returns this, so calls can be chained.
     */
    static class ParsedProviders {
        private Collection<AdsProvider> providers;
        private Collection<AdIdentity> configs;

        public ParsedProviders(Collection<AdsProvider> provider, Collection<AdIdentity> configs) {
            this.providers = provider;
            this.configs = configs;
        }

        public Collection<AdsProvider> getProviders() {
            return providers;
        }

        public Collection<AdIdentity> getConfigs() {
            return configs;
        }

        /**
         * Sets the same banner index on every config; with no configs it does nothing.
         */
        public ParsedProviders withPosition(int position) {
            for (AdIdentity config : configs) {
                config.setBannerPosition(position);
            }
            return this;
        }

        public ParsedProviders withType(Advertising.Type type) {
            for (AdIdentity config : configs) {
                config.setType(type);
            }
            return this;
        }

        /**
         * Tags the configs as BANNERS and points every provider at the banner.
         */
        public ParsedProviders attachToBanner(AdvertisingBanner banner) {
            withType(Advertising.Type.BANNERS);
            for(AdsProvider provider : providers) {
                provider.setBanner(banner);
            }
            return this;
        }

        public ParsedProviders attachToInterstitial(Interstitial interstitial) {
            withType(Advertising.Type.INTERSTITIAL);
            for(AdsProvider provider : providers) {
                provider.setInterstitial(interstitial);
            }
            return this;
        }

        /**
         * True when at least one config was produced; callers use it to decide whether to touch
         * the error set.
         */
        public boolean hasConfigs() {
            return configs.size() > 0;
        }

    }
}
