/*
 * Holds a snapshot of push filter settings: for each filter type, a list of per-item filters and
 * one group filter, plus the id of the last recorded action. The default constructor fills every
 * type with an empty list and a group filter that is off, so lookups by type find an entry.
 * isEnabled reads only the group filters, while get and getGroupFilter hand out the stored values
 * by type. The snapshot is sent through a Parcel as entry counts followed by type ordinals and
 * values, and the Parcel constructor must read them back in the same order.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.jetbrains.annotations.NotNull;

public class FilterAccessor implements Parcelable {

    /**
     * Group filter for each type; the default constructor puts a PushGroupFilterEntity with state
     * false here for every type.
     */
    private final Map<PushFilter.Type, PushFilter> mFilterGroups;

    /**
     * Per-item filters for each type; the default constructor maps every type to an empty,
     * immutable list.
     */
    private final Map<PushFilter.Type, List<PushFilterItem>> mFilters;

    /**
     * Id of the last recorded filter action; the default constructor sets -1.
     */
    private final Long mLastActionId;

    /**
     * Maps an item to getItemId, the id stored with the item, which differs from getId used by the
     * converter below.
     */
    public static final Transformer<PushFilterItem, Long> CONVERTER_FILTERS_TO_ITEM_ID = new Transformer<PushFilterItem, Long>() {

        @Override
        public Long transform(PushFilterItem filterEntity) {
            return filterEntity.getItemId();
        }
    };

    /**
     * Maps a filter to getId; for PushFilterEntity this is the generated row id, not the item id.
     */
    public static final Transformer<PushFilter, Long> CONVERTER_FILTERS_TO_ID = new Transformer<PushFilter, Long>() {

        @Override
        public Long transform(PushFilter filterEntity) {
            return filterEntity.getId();
        }
    };

    public FilterAccessor() {
        mFilterGroups = new HashMap<PushFilter.Type, PushFilter>();
        mFilters = new HashMap<PushFilter.Type, List<PushFilterItem>>();

        for (PushFilter.Type type : PushFilter.Type.values()) {
            mFilters.put(type, Collections.<PushFilterItem>emptyList());
            mFilterGroups.put(type, new PushGroupFilterEntity(type, false));
        }
        mLastActionId = -1L;
    }

    /**
     * Keeps the caller's maps themselves without copying, so later changes to those maps show
     * through this accessor.
     */
    public FilterAccessor(Map<PushFilter.Type, List<PushFilterItem>> filters, Map<PushFilter.Type, PushFilter> filterGroups, Long lastActionId) {
        mFilters = filters;
        mFilterGroups = filterGroups;
        mLastActionId = lastActionId;
    }

    /**
     * True as soon as any group filter has state on, so one enabled type is enough; per-item
     * states are never consulted.
     */
    public boolean isEnabled() {
        for (PushFilter filterEntity : mFilterGroups.values()) {
            if (filterEntity.getState()) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public List<PushFilterItem> get(PushFilter.Type type) {
        return mFilters.get(type);
    }

    public PushFilter getGroupFilter(PushFilter.Type type) {
        return mFilterGroups.get(type);
    }

    @NotNull
    public Long getLastActionId() {
        return mLastActionId;
    }

    /**
     * Compares both maps and the last action id; two default-constructed accessors are equal when
     * the group filters compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FilterAccessor that = (FilterAccessor) o;

        return mFilters.equals(that.mFilters) && mFilterGroups.equals(that.mFilterGroups) && mLastActionId.equals(that.mLastActionId);

    }

    @Override
    public int hashCode() {
        int result = mFilters.hashCode();
        result = 31 * result + mFilterGroups.hashCode();
        result = 31 * result + mLastActionId.hashCode();
        return result;
    }

    /**
     * Matches items by their on or off state and, when an account name is given, also by account.
     */
    public static class PushFilterByParams implements Predicate<PushFilterItem> {

        private final boolean mState;

        private final String mAccountName;

        /**
         * With no account, only the state is compared: with state true, every item that is on
         * matches, whatever its account.
         */
        public PushFilterByParams(boolean state) {
            this(null, state);
        }

        public PushFilterByParams(String accountName, boolean state) {
            mAccountName = accountName;
            mState = state;
        }

        @Override
        public boolean evaluate(PushFilterItem filterEntity) {
            if (mAccountName != null) {
                return filterEntity.getAccount().equals(mAccountName) && filterEntity.getState() == mState;
            } else {
                return filterEntity.getState() == mState;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the item map as a count, then for each entry the type ordinal and the typed list
        // of items.
        dest.writeInt(mFilters.size());
        for (Map.Entry<PushFilter.Type, List<PushFilterItem>> entry : mFilters.entrySet()) {
            // A null key is written as -1, which the reading constructor turns back into a null
            // key.
            dest.writeInt(entry.getKey() == null ? -1 : entry.getKey().ordinal());
            dest.writeTypedList(entry.getValue());
        }
        // The group map follows in the same form, but each value goes through writeParcelable,
        // which records its class.
        dest.writeInt(mFilterGroups.size());
        for (Map.Entry<PushFilter.Type, PushFilter> entry : mFilterGroups.entrySet()) {
            dest.writeInt(entry.getKey() == null ? -1 : entry.getKey().ordinal());
            dest.writeParcelable(entry.getValue(), flags);
        }
        // writeValue also copes with a null id, unlike writing a primitive long.
        dest.writeValue(this.mLastActionId);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; changing one side without the
     * other breaks restoring.
     */
    protected FilterAccessor(Parcel in) {
        int size = in.readInt();
        this.mFilters = new HashMap<PushFilter.Type, List<PushFilterItem>>(size);
        for (int i = 0; i < size; i++) {
            int index = in.readInt();
            // Items are rebuilt with PushFilterEntity.CREATOR and placed in a new, mutable
            // ArrayList, so restored lists are PushFilterEntity instances.
            this.mFilters.put(index == -1 ? null : PushFilter.Type.values()[index], new ArrayList<PushFilterItem>(in.createTypedArrayList(PushFilterEntity.CREATOR)));
        }
        size = in.readInt();
        this.mFilterGroups = new HashMap<PushFilter.Type, PushFilter>(size);
        for (int i = 0; i < size; i++) {
            int index = in.readInt();
            this.mFilterGroups.put(index == -1 ? null : PushFilter.Type.values()[index], (PushFilter) in.readParcelable(PushFilter.class.getClassLoader()));
        }
        this.mLastActionId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<FilterAccessor> CREATOR = new Parcelable.Creator<FilterAccessor>() {
        @Override
        public FilterAccessor createFromParcel(Parcel source) {
            return new FilterAccessor(source);
        }

        @Override
        public FilterAccessor[] newArray(int size) {
            return new FilterAccessor[size];
        }
    };
}
