/*
 * Decides whether a plate may be shown and counts how often it was shown. State is read from
 * default SharedPreferences under keys built from counterKeyName, and also kept in a PlateState
 * store that the subclass supplies. recordShow, markClosed and exhaustLimit update the fields and
 * then save that store. OrdinalShowCounter answers shouldShow by running every rule of its
 * RuleOrder. Those rules can reset the counter or clear the last visible plate as side effects.
 * LegacyShowCounter checks only the launch threshold and the show limit.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.PlateState;
import unnamed.ResettablePlate;

@LogConfig(logLevel = Level.D, logTag = "ShowCounter")
public abstract class ShowCounter {

    /**
     * Ordered rule sets. STUB holds no rules, so isOk on it always returns true.
     */
    public enum RuleOrder {
        STUB,
        ORDINAL( new ShowCounterRule.MonthlyResetRule(),
                new ShowCounterRule.NotClosedRule(),
                new ShowCounterRule.LastVisiblePlateRule()),
        MONTH_DAY_UPGRADE(new ShowCounterRule.MonthlyResetRule(),
                new ShowCounterRule.LastVisiblePlateRule(),
                new ShowCounterRule.NotClosedRule());

        private final ShowCounterRule[] mRules;

        RuleOrder(ShowCounterRule...rules){
            mRules = rules;
        }

        public boolean isOk(ShowCounter showCounter) {
            boolean result = true;
            for (ShowCounterRule rule : mRules) {
                // Uses &= instead of &&, so every rule runs even after one has failed. Side
                // effects such as the monthly reset therefore happen in list order, before later
                // rules read timesShown.
                result &= rule.isSatisfied(showCounter);
            }
            return result;

        }
    }


    private final int showTimesLimit;
    private final boolean launchCriteriaMet;
    private final String lastVisiblePlateId;

    private final String counterKey;
    private final String appVersionKey;
    private final String lastModifiedKey;
    private final String closedKey;
    private final String lastVisiblePlateKey;

    private final SharedPreferences preferences;
    private final RuleOrder ruleOrder;

    private PlateState counterStore;
    private int timesShown;
    private int appVersion;
    private boolean shownReported;
    private boolean closed;

    public ShowCounter(Context context, RuleOrder ruleOrder, String counterKeyName, String currentPlateId, int daysBeforeFirstLaunchTest, int launchesTimesTest, String lastVisiblePlateKeyName) {
        this.ruleOrder = ruleOrder;
        final int launches = BaseSettingsActivity.getLaunchCount(context);
        // Compares the stored launch count with the given threshold. For example, 3 launches
        // against a threshold of 5 makes every limit-based check false.
        launchCriteriaMet = launches >= daysBeforeFirstLaunchTest;

        showTimesLimit = launchesTimesTest;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        counterKey = counterKeyName + "_times_shown";
        lastModifiedKey = counterKeyName + "_last_modified";
        closedKey = counterKeyName + "_plate_closed";
        appVersionKey = counterKeyName + "_plate_app_version";
        lastVisiblePlateKey = lastVisiblePlateKeyName;

        // The counters are loaded once, here. Later changes go to counterStore, while timestamps
        // and the visible plate id are written directly to preferences.
        appVersion = preferences.getInt(appVersionKey, 21880);
        timesShown = preferences.getInt(counterKey, 0);
        closed = preferences.getBoolean(closedKey, false);
        lastVisiblePlateId = currentPlateId;
        counterStore = createCounterStore(context, counterKeyName);
    }

    public abstract boolean shouldShow();

    protected abstract PlateState createCounterStore(Context context, String counterKeyName);

    private void resetCounter() {
        timesShown = 0;
        appVersion = 21880;
        // Stamping the current time also restarts the 30-day window that MonthlyResetRule checks.
        preferences.edit().putLong(lastModifiedKey, System.currentTimeMillis()).apply();
        counterStore.setTimesShown(0);
        counterStore.setAppVersion(21880);
        counterStore.save();
    }

    private void clearLastVisiblePlate() {
        // Writing null for a key in SharedPreferences removes that key.
        preferences.edit().putString(lastVisiblePlateKey, null).apply();
        counterStore.save();
    }

    private boolean isLastModifiedOverMonth() {
        // 2592000000 ms is 30 days of 86400000 ms each.
        return isExpired(lastModifiedKey, 2592000000L);
    }

    private boolean isExpiredDay(String lastModifiedTime) {
        return isExpired(lastModifiedTime, 86400000L);
    }

    private boolean isExpired(String lastModifiedKey, long duration) {
        final long currentTime = System.currentTimeMillis();
        // A missing timestamp defaults to now, so a key that was never stamped is never expired.
        // Example: a stamp 31 days old plus a 30-day duration lies before now, so the month has
        // passed.
        final long previousTime = preferences.getLong(lastModifiedKey, currentTime);
        return previousTime + duration < currentTime;
    }

    public void markClosed() {
        closed = true;
        counterStore.setClosed(true);
        counterStore.save();
    }

    public void recordShow() {
        // Each show stamps the current time and saves this counter's plate id as the last visible
        // one. The new count itself is written to counterStore.
        timesShown++;
        shownReported = true;
        saveLastModified();
        saveLastVisiblePlate();
        counterStore.setTimesShown(timesShown);
        counterStore.save();
    }

    private void saveLastVisiblePlate() {
        preferences.edit().putString(lastVisiblePlateKey, lastVisiblePlateId).apply();
    }

    private void saveLastModified() {
        preferences.edit().putLong(lastModifiedKey, System.currentTimeMillis()).apply();
    }

    public boolean isShownReported() {
        return shownReported;
    }

    public int getTimesShown() {
        return timesShown;
    }

    public void exhaustLimit() {
        // Setting the count one past the limit makes every timesShown < showTimesLimit check fail
        // until a reset.
        timesShown = showTimesLimit + 1;
        counterStore.setTimesShown(timesShown);
        counterStore.save();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ShowCounter{");
        sb.append("mShowTimesLimit=").append(showTimesLimit);
        sb.append(", mLaunchCriteriaIsOk=").append(launchCriteriaMet);
        sb.append(", mCounterKeyName='").append(counterKey).append('\'');
        sb.append(", mLastModifiedKeyName='").append(lastModifiedKey).append('\'');
        sb.append(", mCloseKeyName='").append(closedKey).append('\'');
        sb.append(", mSharedPreferences=").append(preferences);
        sb.append(", mTimesShown=").append(timesShown);
        sb.append(", mShownReported=").append(shownReported);
        sb.append(", mClosed=").append(closed);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The private constructor means only the nested rule classes can extend this class.
     */
    abstract static class ShowCounterRule {

        private ShowCounterRule() {
        }

        public abstract boolean isSatisfied(ShowCounter casted);

        public static class LastVisiblePlateRule extends LaunchLimitRule {

            @Override
            public boolean isSatisfied(ShowCounter casted) {
                return checkRule(casted);
            }

            /**
             * Passes when the launch limit holds and one of two cases applies: the most recently
             * stamped key across all plate types is this counter's own key, or that key is more
             * than a day old. When another plate's key is the latest and is more than a day old,
             * the last visible plate is also cleared.
             */
            private boolean checkRule(ShowCounter counter) {
                boolean launchLimitOk = super.isSatisfied(counter);
                String lastPlateId = findLatestPlateKey(counter);
                boolean proceed = isSamePlate(counter, lastPlateId) && launchLimitOk ||
                        counter.isExpiredDay(lastPlateId) && launchLimitOk;
                if (!isSamePlate(counter, lastPlateId) && counter.isExpiredDay(lastPlateId) && launchLimitOk) {
                    counter.clearLastVisiblePlate();
                }
                return proceed;
            }

            private boolean isSamePlate(ShowCounter counter, String lastPlateId) {
                return counter.lastModifiedKey.equals(lastPlateId);
            }

            private String findLatestPlateKey(ShowCounter counter) {
                // Starts from this counter's own key, which remains the answer only when no plate
                // type has a stamp above zero.
                String lastPlateId = counter.lastModifiedKey;
                long currentDate = 0L;
                for (PlateType type : PlateType.values()) {
                    final String key = type.getPrefKey() + "_last_modified";
                    final long plateDate = counter.preferences.getLong(key, 0L);
                    // The comparison is strictly greater, so when timestamps are equal the earlier
                    // plate type in enum order wins.
                    if (plateDate > currentDate) {
                        currentDate = plateDate;
                        lastPlateId = key;
                    }
                }
                return lastPlateId;
            }
        }

        public static class LaunchLimitRule extends ShowCounterRule {

            @Override
            public boolean isSatisfied(ShowCounter casted) {
                // Base check that every other rule extends: the launch threshold is met and the
                // show count is still under the limit. For example, 2 shows against a limit of 3
                // passes, and 3 shows does not.
                return casted.launchCriteriaMet && casted.timesShown < casted.showTimesLimit;
            }
        }

        public static class NotClosedRule extends LaunchLimitRule {

            @Override
            public boolean isSatisfied(ShowCounter casted) {
                return checkNotClosed(casted);
            }

            private boolean checkNotClosed(ShowCounter casted) {
                return super.isSatisfied(casted) && !casted.closed;
            }
        }

        public static class MonthlyResetRule extends LaunchLimitRule {

            @Override
            public boolean isSatisfied(ShowCounter casted) {
                return checkResetRule(casted);
            }

            private boolean checkResetRule(ShowCounter casted) {
                boolean monthOver = casted.isLastModifiedOverMonth();
                // Resets only when three things hold: the limit was reached, 30 days have passed
                // since the last stamp, and the stored app version is below 21880. After the reset
                // timesShown is 0, and the base check below then sees the cleared count.
                if (casted.timesShown >= casted.showTimesLimit && monthOver && casted.appVersion < 21880) {
                    // limit reached over a month ago by an older app version: start counting again
                    casted.resetCounter();
                } else if (!monthOver && casted.timesShown >= casted.showTimesLimit){
                    // The limit was reached within the last 30 days, so the rule refuses without
                    // resetting anything.
                    return false;
                }
                return super.isSatisfied(casted);
            }
        }
    }

    public static class OrdinalShowCounter extends ShowCounter {

        public OrdinalShowCounter(Context context, String counterKeyName, String currentPlateId, int daysBeforeFirstLaunchTest, int launchesTimesTest) {
            super(context, RuleOrder.ORDINAL, counterKeyName, currentPlateId, daysBeforeFirstLaunchTest, launchesTimesTest, "with_rules_counter_last_visible_plate_id");
        }

        @Override
        public boolean shouldShow() {
            // ruleOrder is ORDINAL here, so the monthly reset, not-closed and last-visible-plate
            // rules all run, in that order.
            return super.ruleOrder.isOk(this);
        }

        @Override
        protected PlateState createCounterStore(Context context, String counterKeyName) {
            return new PlateState(context, counterKeyName);
        }
    }

    /**
     * Keeps its visible plate id under its own key. It is built with STUB and its shouldShow does
     * not consult the rule order.
     */
    public static class LegacyShowCounter extends ShowCounter {

        public LegacyShowCounter(Context context, String counterKeyName, String lastVisiblePlateId, int daysBeforeLaunch, int launchesTime) {
            super(context, RuleOrder.STUB, counterKeyName, lastVisiblePlateId, daysBeforeLaunch, launchesTime, "legacy_counter_last_visible_plate_id");
        }

        @Override
        public boolean shouldShow() {
            return super.launchCriteriaMet && super.timesShown < super.showTimesLimit;
        }

        @Override
        protected PlateState createCounterStore(Context context, String counterKeyName) {
            // Supplies the same store type, backed by a ResettablePlate instead of a plain
            // PlateState.
            return new ResettablePlate(context, counterKeyName);
        }
    }
}
