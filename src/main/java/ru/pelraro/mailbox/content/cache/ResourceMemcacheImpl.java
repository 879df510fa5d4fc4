/*
 * Keeps string and drawable values in memory, each stored under a prefixed resource key with its
 * qualifiers (language, country, orientation, screen size) and a weight, and picks the variant
 * that fits a given Configuration. A put files the value in the key's EntryWrapper under a
 * UniqueCombo hashed from its qualifiers and records that hash with the entry's weight in a list.
 * A lookup walks that list and, for each recorded hash, builds a probe UniqueCombo carrying the
 * same hash, so the map compares it only against stored keys with that hash. The first value whose
 * strategy-driven equals accepts the probe is returned. For strings, a first pass over the same
 * hashes fills a PrimitiveEqualsOperationsResult saying which device qualifiers any variant
 * matches, and the NATIVE rule uses it to fall back to unqualified variants only when nothing more
 * specific exists.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.res.Configuration;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.ResEntry;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.mailbox.content.impl.SortedList;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ResourceMemcacheImpl")
public class ResourceMemcacheImpl implements ResourceMemcache {

    /**
     * Formatted once at class load into a host name followed by ':string/'; convertStringResId
     * prepends it, so every key in mLocalizedStrings carries it.
     */
    private static final String STRING_PREFIX_TEMPLATE = String.format("%s:string/", "tormail.pelraro.ru");
    /**
     * Same scheme with ':drawable/'; convertDrawableResId prepends it to every key in
     * mLocalizedDrawables.
     */
    private static final String DRAWABLE_PREFIX_TEMPLATE = String.format("%s:drawable/", "tormail.pelraro.ru");
    /**
     * Keyed by the converted string id; each wrapper holds every qualifier variant of that one
     * string.
     */
    private final Map<String, EntryWrapper> mLocalizedStrings = new ConcurrentHashMap<>();
    /**
     * Keyed by the converted drawable id; each wrapper holds every screen-size variant of that one
     * drawable.
     */
    private final Map<String, EntryWrapper> mLocalizedDrawables = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Locale, ConcurrentHashMap<String, String>> mLocalizedLayouts = new ConcurrentHashMap<>();

    /**
     * keyResId is looked up as given, so it must already carry the prefix that putString adds
     * through convertStringResId. The holder is computed once, before the loop, because the NATIVE
     * comparison needs to know which qualifiers match any variant of this key, not just the one
     * being probed. Returns null when the key is unknown or no variant is accepted.
     */
    @Nullable
    @Override
    public String getString(@StringRes String keyResId, Configuration configuration) {
        String val = null;
        EntryWrapper wrapper = mLocalizedStrings.get(keyResId);
        if (wrapper != null) {
            int hashCode = 0;
            List<Hash> hashCodes = Collections.unmodifiableList(wrapper.mHashCodes);
            Map<UniqueCombo, String> values = wrapper.mValuesStore;
            PrimitiveEqualsOperationsResult holder = createPrimitiveOperationsResult(hashCodes, values,
                    configuration);
            // Hashes are tried in the order the list holds them and the first accepted variant
            // wins, so list order decides precedence among variants that all match.
            for (int i = 0; i < hashCodes.size(); i++) {
                Hash hash = hashCodes.get(i);
                hashCode = hash.mHashCode;
                // The probe wraps this exact hash, so the map consults only stored keys whose hash
                // equals it and then calls the probe's equals on them.
                val = getStringInternal(hashCode, values, configuration, holder);
                if (val != null) {
                    return val;
                }
            }
        }
        return val;
    }

    /**
     * Maps Configuration.orientation to the strings stored with variants; any other value, such as
     * ORIENTATION_UNDEFINED, gives null, which isOrientationSupported treats as accepting any
     * stored orientation.
     */
    @Nullable
    private static String createOrientation(Configuration configuration) {
        String orientation;
        if (configuration.orientation == Orientation.PORT.mOrientationInt) {
            orientation = Orientation.PORT.mOrientation;
        } else if (configuration.orientation == Orientation.LAND.mOrientationInt) {
            orientation = Orientation.LAND.mOrientation;
        } else {
            orientation = null;
        }
        return orientation;
    }

    /**
     * Tells, for the device language, country and orientation, whether any stored variant of this
     * key matches them. Country and orientation count only when the same variant also matched the
     * earlier qualifiers: with device en-US and variants (en, GB) and (fr, US), hasLang is true
     * but hasCountry is false, since no single variant has both en and US.
     */
    private PrimitiveEqualsOperationsResult createPrimitiveOperationsResult(List<Hash> values,
                                                                            Map<UniqueCombo, String> valuesStore,
                                                                            Configuration configuration) {
        String bundleLang = configuration.locale.getLanguage();
        String bundleCountry = configuration.locale.getCountry();
        String bundleOrientation = createOrientation(configuration);
        boolean hasLangInCache = false;
        boolean hasCountryInCache = false;
        boolean hasOrientationInCache = false;
        for (Hash hash : values) {
            // Each probe wraps the recorded hash, so containsKey tests only the variant stored
            // under it, using the Lang, Country or Orient rule where both sides must be non-empty
            // and equal.
            boolean hasLang = valuesStore
                    .containsKey(new UniqueCombo(hash.mHashCode, UniqueCombo.ComparableStrategyType.LOCALE_EQUALS,
                            bundleLang, bundleCountry, bundleOrientation, null, null, null, null));
            hasLangInCache |= hasLang;
            boolean hasCountry = valuesStore
                    .containsKey(new UniqueCombo(hash.mHashCode, UniqueCombo.ComparableStrategyType.COUNTRY_EQUALS,
                            bundleLang, bundleCountry, bundleOrientation, null, null, null, null));
            hasCountryInCache |= hasLang && hasCountry;
            boolean hasBundleInCache = valuesStore
                    .containsKey(new UniqueCombo(hash.mHashCode, UniqueCombo.ComparableStrategyType.ORIENT_EQUALS,
                            bundleLang, bundleCountry, bundleOrientation, null, null, null, null));
            hasOrientationInCache |= hasLang && hasCountry && hasBundleInCache;
        }
        // Width and height are always null here; NativeRes.equals does not read them.
        return new PrimitiveEqualsOperationsResult(hasLangInCache,
                hasCountryInCache, hasOrientationInCache, null, null);
    }

    /**
     * The NATIVE probe is routed by UniqueCombo.equals to NativeRes with the stored variant as
     * 'more' and this probe as 'less', so the holder decides whether an unqualified field of the
     * stored variant may stand in.
     */
    @Nullable
    private String getStringInternal(int hashCode, Map<UniqueCombo, String> values, Configuration conf, PrimitiveEqualsOperationsResult holder) {
        String lang = conf.locale.getLanguage();
        String country = conf.locale.getCountry();
        String orientation = createOrientation(conf);

        return values.get(new UniqueCombo(hashCode, UniqueCombo.ComparableStrategyType.NATIVE,
                lang, country, orientation, null, null, null, holder));
    }


    /**
     * Always throws IllegalStateException; layouts are not served by this cache.
     */
    @Nullable
    @Override
    public String getLayout(@LayoutRes String keyResId) {
        throw new IllegalStateException("not support yet!");
    }

    /**
     * Probes with DEFAULT_EQUALS carrying only the device screen size, so Default.equals accepts a
     * stored variant whose screen size equals it, or one where both sizes are empty. The holder is
     * passed along but Default ignores it.
     */
    @Nullable
    private String getDrawableInternal(int hashCode, Map<UniqueCombo, String> values, Configuration conf, PrimitiveEqualsOperationsResult holder) {
        String screenSizeType = createScreenSizeType(conf);
        return values.get(new UniqueCombo(hashCode, UniqueCombo.ComparableStrategyType.DEFAULT_EQUALS,
                null, null, null, null, null,
                screenSizeType, holder));
    }

    /**
     * Keeps only the size bits of screenLayout, e.g. a layout whose size bits are
     * SCREENLAYOUT_SIZE_LARGE gives 'large'.
     */
    public static String createScreenSizeType(Configuration configuration) {
        return ScreenSizeType.getNameForScreenSizeType(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    /**
     * Same walk as getString over drawable variants; keyResId must already carry the prefix from
     * convertDrawableResId. The holder is built from the device locale, but drawable variants
     * store no language, so the Lang rule never matches and all its flags come out false; the
     * Default comparison does not read them anyway.
     */
    @Nullable
    @Override
    public String getDrawable(@DrawableRes String keyResId, Configuration configuration) {
        String val = null;
        EntryWrapper wrapper = mLocalizedDrawables.get(keyResId);
        if (wrapper != null) {
            int hashCode = 0;
            List<Hash> hashCodes = Collections.unmodifiableList(wrapper.mHashCodes);
            Map<UniqueCombo, String> values = wrapper.mValuesStore;
            PrimitiveEqualsOperationsResult holder = createPrimitiveOperationsResult(hashCodes, values, configuration);
            for (int i = 0; i < hashCodes.size(); i++) {
                Hash hash = hashCodes.get(i);
                hashCode = hash.mHashCode;
                val = getDrawableInternal(hashCode, values, configuration, holder);
                if (val != null) {
                    return val;
                }
            }
        }
        return val;
    }

    /**
     * Creates the key's wrapper on first use, then stores the value under a DEFAULT_EQUALS combo
     * hashed from lang, orientation and country. A later put with the same qualifiers matches
     * under Default.equals, replaces the value and returns the old one; a new variant returns
     * null.
     */
    @Override
    public String putString(StringResEntry stringResEntry) {
        final String keyResId = stringResEntry.getKey();
        final String value = stringResEntry.getValue();
        final String lang = stringResEntry.getLang();
        final String country = stringResEntry.getCountry();
        final String orientation = stringResEntry.getOrientation();
        final String finalKey = convertStringResId(keyResId);
        EntryWrapper wrapper = mLocalizedStrings.get(finalKey);
        if (wrapper == null) {
            wrapper = new EntryWrapper();
            mLocalizedStrings.put(finalKey, wrapper);
        }
        // The six-argument constructor leaves the wrapped hash as EMPTY_HASH, so hashCode is
        // derived from the fields, and saveHash records exactly that value for later probes.
        UniqueCombo uniqueCombo = new UniqueCombo(UniqueCombo.ComparableStrategyType.DEFAULT_EQUALS, lang, country, orientation, null, null);
        String putValue = wrapper.put(uniqueCombo, value);
        // The hash is recorded with the entry's weight even when the put replaced an existing
        // value.
        wrapper.saveHash(stringResEntry, uniqueCombo.hashCode());
        return putValue;
    }

    /**
     * Stores the drawable URL under a combo whose only qualifier is screen size. With the other
     * fields null, the field hash reduces to the screen size's own hash, e.g. 'large'.hashCode(),
     * and to 0 when the size is null or empty.
     */
    @Override
    public String putDrawable(DrawableResEntry drawableResEntry) {
        final String keyResId = drawableResEntry.getKey();
        final String value = drawableResEntry.getDrawableUrl();
        final String screenSizeType = drawableResEntry.getScreenSizeType();
        final String finalKey = convertDrawableResId(keyResId);
        EntryWrapper wrapper = mLocalizedDrawables.get(finalKey);
        if (wrapper == null) {
            wrapper = new EntryWrapper();
            mLocalizedDrawables.put(finalKey, wrapper);
        }
        UniqueCombo uniqueCombo = new UniqueCombo(UniqueCombo.EMPTY_HASH, UniqueCombo.ComparableStrategyType.DEFAULT_EQUALS,
                null, null, null, null, null, screenSizeType, null);
        String putValue = wrapper.put(uniqueCombo, value);
        wrapper.saveHash(drawableResEntry, uniqueCombo.hashCode());
        return putValue;
    }

    /**
     * Always throws IllegalStateException, like getLayout.
     */
    @Override
    public String putLayout(String layoutResId, String layoutBase64, String key) {
        throw new IllegalStateException("not support yet!");
    }

    /**
     * Removes every entry from all three maps, dropping each wrapper with its values and recorded
     * hashes, so values must be put again before lookups find anything.
     */
    @Override
    public void invalidate() {
        mLocalizedStrings.entrySet().removeAll(mLocalizedStrings.entrySet());
        mLocalizedDrawables.entrySet().removeAll(mLocalizedDrawables.entrySet());
        mLocalizedLayouts.entrySet().removeAll(mLocalizedLayouts.entrySet());
    }


    /**
     * Holds one resource key's variants: values keyed by qualifier combo, and the combos' hashes
     * with weights, which lookups walk to build probes. The two are written separately by put and
     * saveHash, so the put methods call both to keep them in step.
     */
    static class EntryWrapper {

        @NotNull
        private final Map<UniqueCombo, String> mValuesStore = new ConcurrentHashMap<>();

        @NotNull
        private final List<Hash> mHashCodes = new SortedList<>();

        /**
         * Records the stored combo's hash with the entry's weight and returns whatever the list's
         * add reports.
         */
        public boolean saveHash(ResEntry resEntry, int nativeHashCode) {
            final int weight = resEntry.getWeight();
            Hash hashCode = new Hash(nativeHashCode, weight);
            return mHashCodes.add(hashCode);
        }

        public String put(UniqueCombo uniqueCombo, String value) {
            return mValuesStore.put(uniqueCombo, value);
        }
    }

    /**
     * Pairs a stored combo hash with its weight. equals and hashCode use only the hash, so two
     * records with the same hash but different weights are equal, while compareTo looks only at
     * the weight.
     */
    static class Hash implements Comparable<Hash> {
        private final int mHashCode;
        private final int mWeight;

        private Hash(int mHashCode, int mWeight) {
            this.mHashCode = mHashCode;
            this.mWeight = mWeight;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Hash && mHashCode == ((Hash) o).mHashCode;
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        @Override
        public int compareTo(Hash hash) {
            // Orders larger weights first: a Hash of weight 5 compared with one of weight 2
            // returns -1, equal weights return 0.
            return hash.mWeight < mWeight ? -1 : hash.mWeight == mWeight? 0 : 1;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Hash{");
            sb.append("mHashCode=").append(mHashCode);
            sb.append(", mWeight=").append(mWeight);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Map key whose equality depends on its strategy type. Stored keys use DEFAULT_EQUALS and a
     * field-derived hash. Lookup probes carry a stored hash in mWrappedHashCode so they reach that
     * key's bin, and their own strategy decides the match, so equals is not symmetric between a
     * probe and a stored key.
     */
    static class UniqueCombo {

        /**
         * Marks that no hash was wrapped, so hashCode is computed from the fields. A stored key
         * whose field hash is itself -1 leaves its probes hashed from their own fields instead.
         */
        public static final int EMPTY_HASH = -1;

        private final ComparableStrategyType mStrategyType;
        private final String mLang;
        private final String mOrientation;
        private final String mCountry;
        private final String mWidth;
        private final String mHeight;
        private final String mScreenSizeType;
        /**
         * Only NATIVE probes carry a holder; it is handed to createStrategy, and only NativeRes
         * reads it.
         */
        @Nullable
        private final PrimitiveEqualsOperationsResult mHolder;

        private final int mWrappedHashCode;

        /**
         * Used for stored string keys: no wrapped hash, no screen size and no holder.
         */
        public UniqueCombo(ComparableStrategyType type,
                           String lang, String country, String orientation,
                           String width, String height) {
            this(EMPTY_HASH, type, lang, country, orientation, width, height, null, null);
        }

        public UniqueCombo(int hash, ComparableStrategyType type,
                           String lang, String country, String orientation,
                           String width, String height, String screenSizeType,
                           @Nullable PrimitiveEqualsOperationsResult holder) {
            mWrappedHashCode = hash;
            mStrategyType = type;
            mLang = lang;
            mCountry = country;
            mOrientation = orientation;
            mWidth = width;
            mHeight = height;
            mHolder = holder;
            mScreenSizeType = screenSizeType;
        }

        /**
         * In a map lookup or put, this is the key passed in and obj is the key already stored, and
         * the strategy is called as (obj, this). When one side is NATIVE and the other
         * DEFAULT_EQUALS, NativeRes decides whichever way round, always with the DEFAULT_EQUALS
         * side first and the holder taken from the NATIVE side.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result;

            if (this == obj) {
                result = true;
            } else if (!(obj instanceof UniqueCombo)) {
                result = false;
            } else {
                UniqueCombo that = (UniqueCombo) obj;
                if (mStrategyType == ComparableStrategyType.NATIVE
                        && that.mStrategyType == ComparableStrategyType.DEFAULT_EQUALS) {
                    result = ComparableStrategyType.NATIVE.createStrategy(mHolder).equals(that, this);
                } else if (mStrategyType == ComparableStrategyType.DEFAULT_EQUALS
                        && that.mStrategyType == ComparableStrategyType.NATIVE) {
                    result = ComparableStrategyType.NATIVE.createStrategy(that.mHolder).equals(this, that);
                } else {
                    // Otherwise this side's strategy decides; e.g. a LOCALE_EQUALS probe against a
                    // stored DEFAULT_EQUALS key compares only language.
                    result = mStrategyType.createStrategy(mHolder).equals(that, this);
                }
            }
            return result;
        }

        /**
         * A wrapped hash wins, so a probe lands on the stored key it targets. Otherwise the fields
         * are combined with factor 31 in the order lang, orientation, country, width, height,
         * screen size; null and empty both contribute 0, in line with Default.equals, which treats
         * them alike.
         */
        @Override
        public int hashCode() {
            int result;
            if (mWrappedHashCode != EMPTY_HASH) {
                result = mWrappedHashCode;
            } else {
                result = mLang != null ? mLang.hashCode() : 0;
                result = result * 31 + (mOrientation != null ? mOrientation.hashCode() : 0);
                result = result * 31 + (mCountry != null ? mCountry.hashCode() : 0);
                result = result * 31 + (mWidth != null ? mWidth.hashCode() : 0);
                result = result * 31 + (mHeight != null ? mHeight.hashCode() : 0);
                result = result * 31 + (mScreenSizeType != null ? mScreenSizeType.hashCode() : 0);
            }
            return result;
        }


        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("UniqueCombo{");
            sb.append("mComparableStrategyType=").append(mStrategyType);
            sb.append(", mLang='").append(mLang).append('\'');
            sb.append(", mOrientation='").append(mOrientation).append('\'');
            sb.append(", mCountry='").append(mCountry).append('\'');
            sb.append(", mWidth='").append(mWidth).append('\'');
            sb.append(", mHeight='").append(mHeight).append('\'');
            sb.append(", mScreenSizeType='").append(mScreenSizeType).append("'");
            sb.append('}');
            return sb.toString();
        }

        /**
         * Each constant builds a fresh strategy for every equals call; only NATIVE passes the
         * holder on.
         */
        enum ComparableStrategyType {
            NATIVE {
                @Override
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.NativeRes(holder);
                }
            },
            DEFAULT_EQUALS {
                @Override
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Default();
                }
            },
            LOCALE_EQUALS {
                @Override
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Lang();
                }
            },
            COUNTRY_EQUALS {
                @Override
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Country();
                }
            },
            ORIENT_EQUALS {
                @Override
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Orient();
                }
            },
            HEIGHT_EQUALS {
                @Override
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Height();
                }
            },
            WIDTH_EQUALS {
                @Override
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Width();
                }
            },
            SCREEN_SIZE_EQUALS {
                @Override
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.ScreenSize();
                }
            };

            abstract ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder);
        }
    }

    /**
     * UniqueCombo.equals passes the key it is compared against first and its own key second,
     * except that a NATIVE and DEFAULT_EQUALS pair always puts the DEFAULT_EQUALS side first;
     * implementations name these more and less.
     */
    interface ComparableStrategy {

        boolean equals(UniqueCombo anotherUniqueCombo, UniqueCombo currentUniqueCombo);

        /**
         * Single-field rule: both languages non-empty and equal. An empty language never matches,
         * even another empty one, so an unqualified variant never sets hasLang.
         */
        class Lang implements ComparableStrategy {
            @Override
            public boolean equals(UniqueCombo more, UniqueCombo less) {
                return !(TextUtils.isEmpty(more.mLang) || TextUtils.isEmpty(less.mLang)) && more.mLang.equals(less.mLang);
            }
        }

        /**
         * Compares country alone, so language must be checked separately, as
         * createPrimitiveOperationsResult does by combining the flags.
         */
        class Country implements ComparableStrategy {
            @Override
            public boolean equals(UniqueCombo more, UniqueCombo less) {
                return !(TextUtils.isEmpty(more.mCountry) || TextUtils.isEmpty(less.mCountry)) && more.mCountry.equals(less.mCountry);
            }
        }

        /**
         * Compares orientation strings exactly, unlike isOrientationSupported, which ignores case
         * through Orientation.create.
         */
        class Orient implements ComparableStrategy {
            @Override
            public boolean equals(UniqueCombo more, UniqueCombo less) {
                return !(TextUtils.isEmpty(more.mOrientation) || TextUtils.isEmpty(less.mOrientation)) && more.mOrientation.equals(less.mOrientation);
            }
        }

        /**
         * Matches all six fields, with null and empty treated alike: a variant with no country
         * matches only a key with no country. ConcurrentHashMap.put relies on it to decide whether
         * a new stored key replaces an old one.
         */
        class Default implements ComparableStrategy {
            @Override
            public boolean equals(UniqueCombo more, UniqueCombo less) {
                return (TextUtils.isEmpty(more.mLang) ? TextUtils.isEmpty(less.mLang) :
                        more.mLang.equals(less.mLang))
                        && (TextUtils.isEmpty(more.mOrientation) ? TextUtils.isEmpty(less.mOrientation)
                        : more.mOrientation.equals(less.mOrientation))
                        && (TextUtils.isEmpty(more.mCountry) ? TextUtils.isEmpty(less.mCountry)
                        : more.mCountry.equals(less.mCountry)
                )
                        && (TextUtils.isEmpty(more.mWidth) ? TextUtils.isEmpty(less.mWidth)
                        : more.mWidth.equals(less.mWidth)
                )
                        && (TextUtils.isEmpty(more.mHeight) ? TextUtils.isEmpty(less.mHeight)
                        : more.mHeight.equals(less.mHeight)
                )
                        && (TextUtils.isEmpty(more.mScreenSizeType) ? TextUtils.isEmpty(less.mScreenSizeType)
                        : more.mScreenSizeType.equals(less.mScreenSizeType)
                );
            }
        }

        /**
         * Single-field rule like Lang, applied to height.
         */
        class Height implements ComparableStrategy {
            @Override
            public boolean equals(UniqueCombo more, UniqueCombo less) {
                return !(TextUtils.isEmpty(more.mHeight) || TextUtils.isEmpty(less.mHeight))
                        && more.mHeight.equals(less.mHeight);
            }
        }

        /**
         * Single-field rule like Lang, applied to width.
         */
        class Width implements ComparableStrategy {
            @Override
            public boolean equals(UniqueCombo more, UniqueCombo less) {
                return !(TextUtils.isEmpty(more.mWidth) || TextUtils.isEmpty(less.mWidth))
                        && more.mWidth.equals(less.mWidth);
            }
        }

        /**
         * Single-field rule like Lang, applied to screen size type.
         */
        class ScreenSize implements ComparableStrategy {
            @Override
            public boolean equals(UniqueCombo more, UniqueCombo less) {
                return !(TextUtils.isEmpty(more.mScreenSizeType) || TextUtils.isEmpty(less.mScreenSizeType))
                        && more.mScreenSizeType.equals(less.mScreenSizeType);
            }
        }

        /**
         * Resolves a device probe (less) against a stored variant (more) using the holder's flags,
         * which describe all variants of the key.
         */
        class NativeRes implements ComparableStrategy {
            private PrimitiveEqualsOperationsResult mHolder;

            public NativeRes(PrimitiveEqualsOperationsResult holder) {
                mHolder = holder;
            }

            /**
             * A variant with no language matches outright when no variant shares the device
             * language. Otherwise the language must match; the country must match unless the
             * variant has none and no variant matched language and country; orientation likewise.
             * E.g. device en-US with variants (none) and (en): hasLang is true, so the unqualified
             * one is rejected, and (en) passes because its country and orientation are empty while
             * hasCountry and hasOrient are false.
             */
            @Override
            public boolean equals(UniqueCombo more, UniqueCombo less) {
                return isSpecificLangQualifiersMissing(more)
                        || (isIdentityByLang(more, less)
                        && (hasOnlyDefaultCountryInCache(more) || isIdentityByCountry(more, less))
                        && (hasOnlyDefaultOrientInCache(more) || isOrientationSupported(more, less))
                );
            }

            /**
             * A stored entry with an empty country does not match here; it is reached when
             * hasOnlyDefaultCountryInCache returned false because a cached country match exists.
             */
            private boolean isIdentityByCountry(UniqueCombo more, UniqueCombo less) {
                return !TextUtils.isEmpty(more.mCountry) && more.mCountry.equals(less.mCountry);
            }

            /**
             * An empty stored language never matches here; that case is handled only by
             * isSpecificLangQualifiersMissing.
             */
            private boolean isIdentityByLang(UniqueCombo more, UniqueCombo less) {
                return !TextUtils.isEmpty(more.mLang) && more.mLang.equals(less.mLang);
            }

            /**
             * True when the variant has no language and no variant of the key matched the device
             * language, making it the fallback; its country and orientation are then not checked.
             */
            private boolean isSpecificLangQualifiersMissing(UniqueCombo more) {
                return TextUtils.isEmpty(more.mLang) && !mHolder.hasLang;
            }

            /**
             * An unqualified orientation is acceptable only when no variant matched language,
             * country and orientation together.
             */
            private boolean hasOnlyDefaultOrientInCache(UniqueCombo more) {
                return TextUtils.isEmpty(more.mOrientation) && !mHolder.hasOrient;
            }

            /**
             * An unqualified country is acceptable only when no variant matched both language and
             * country.
             */
            private boolean hasOnlyDefaultCountryInCache(UniqueCombo more) {
                return TextUtils.isEmpty(more.mCountry) && !mHolder.hasCountry;
            }

            /**
             * A probe without orientation accepts any stored orientation; otherwise both strings
             * go through Orientation.create, so the comparison ignores case.
             */
            private boolean isOrientationSupported(UniqueCombo more, UniqueCombo less) {
                return (TextUtils.isEmpty(less.mOrientation) ||
                        (Orientation.create(less.mOrientation).mOrientationInt ==
                                Orientation.create(more.mOrientation).mOrientationInt));
            }

            private static boolean isHeightSupported(UniqueCombo more, UniqueCombo less, PrimitiveEqualsOperationsResult holder) {
                return (TextUtils.isEmpty(more.mHeight)) && (less.mHeight.equals(String.valueOf(holder.approximedHeight)) || more.mHeight.equals(less.mHeight));
            }

            private static boolean isWidthSupported(UniqueCombo more, UniqueCombo less, PrimitiveEqualsOperationsResult holder) {
                return (TextUtils.isEmpty(more.mWidth)) && (less.mWidth.equals(String.valueOf(holder.approximaedWidth)) || more.mWidth.equals(less.mWidth));
            }

            private static boolean isScreenSizeTypeSupported(UniqueCombo more, UniqueCombo less, PrimitiveEqualsOperationsResult holder) {
                return (TextUtils.isEmpty(more.mScreenSizeType))
                        && (less.mScreenSizeType.equals(String.valueOf(holder.approximaedWidth))
                        || more.mScreenSizeType.equals(less.mScreenSizeType));
            }
        }

    }

    /**
     * Summary built once per lookup by createPrimitiveOperationsResult: hasLang means some variant
     * shares the device language, hasCountry that one variant shares language and country,
     * hasOrient that one shares all three. The width and height fields are always null as built in
     * this class.
     */
    static class PrimitiveEqualsOperationsResult {
        final boolean hasLang;
        final boolean hasCountry;
        final boolean hasOrient;
        final Integer approximaedWidth;
        final Integer approximedHeight;

        public PrimitiveEqualsOperationsResult(boolean hasLang, boolean hasCountry,
                                               boolean hasOrient, Integer approximaedWidth,
                                               Integer approximedHeight) {
            this.hasLang = hasLang;
            this.hasCountry = hasCountry;
            this.hasOrient = hasOrient;
            this.approximaedWidth = approximaedWidth;
            this.approximedHeight = approximedHeight;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PrimitiveEqualsOperationsResult{");
            sb.append("hasLang=").append(hasLang);
            sb.append(", hasCountry=").append(hasCountry);
            sb.append(", hasOrient=").append(hasOrient);
            sb.append(", approximaedWidth=").append(approximaedWidth);
            sb.append(", approximedHeight=").append(approximedHeight);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * e.g. key k becomes the string prefix followed by k; putString applies it, while getString
     * uses its argument as given, so callers pass the converted form.
     */
    private static String convertStringResId(String keyResId) {
        return STRING_PREFIX_TEMPLATE + keyResId;
    }

    /**
     * Gives the form under which putDrawable stores a key, which is the form getDrawable looks up.
     */
    public static String convertDrawableResId(String keyResId) {
        return DRAWABLE_PREFIX_TEMPLATE + keyResId;
    }

    /**
     * Maps Configuration screen-size constants to the names stored with drawable variants.
     */
    enum ScreenSizeType {
        SMALL(Configuration.SCREENLAYOUT_SIZE_SMALL, "small"),
        NORMAL(Configuration.SCREENLAYOUT_SIZE_NORMAL, "normal"),
        LARGE(Configuration.SCREENLAYOUT_SIZE_LARGE, "large"),
        XLARGE(Configuration.SCREENLAYOUT_SIZE_XLARGE, "xlarge");
        final int mScreenSizeInt;
        final String mName;

        ScreenSizeType(int screenSize, String name) {
            mScreenSizeInt = screenSize;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Returns null for any value other than the four sizes, including
         * SCREENLAYOUT_SIZE_UNDEFINED.
         */
        public static String getNameForScreenSizeType(int screenSize) {
            return screenSize == SMALL.mScreenSizeInt ?
                    SMALL.getName() : screenSize == NORMAL.mScreenSizeInt ?
                    NORMAL.getName() : screenSize == LARGE.mScreenSizeInt ?
                    LARGE.getName() : screenSize == XLARGE.mScreenSizeInt ?
                    XLARGE.getName() : null;
        }
    }

    /**
     * Maps Configuration orientation constants to the strings stored with string variants.
     */
    enum Orientation {
        LAND(Configuration.ORIENTATION_LANDSCAPE, "landscape"),
        PORT(Configuration.ORIENTATION_PORTRAIT, "portrait");
        final int mOrientationInt;
        final String mOrientation;

        Orientation(int mOrientationInt, String mOrientation) {
            this.mOrientationInt = mOrientationInt;
            this.mOrientation = mOrientation;
        }

        /**
         * Matches ignoring case, so 'Portrait' gives PORT; any other string, null included, throws
         * IllegalArgumentException.
         */
        public static Orientation create(String orientation) {
            Orientation[] sizes = values();
            for (Orientation size : sizes) {
                if (size.mOrientation.equalsIgnoreCase(orientation)) {
                    return size;
                }
            }
            throw new IllegalArgumentException("value : " + orientation + " doesn't define");
        }

    }
}
