/*
 * Common view of a push filter: its type, on or off state and title, with an id and Parcelable and
 * Serializable support. Type links each kind of filter to a screen key and to the string resource
 * shown when that kind has no filters.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.os.Parcelable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.Identifier;

import tormail.mail.ru.R;

public interface PushFilter extends Parcelable, Serializable, Identifier<Long> {

    Type getFilterType();

    boolean getState();

    String getTitle();

    /**
     * Parcel code stores constants by ordinal, so reordering or inserting constants changes what
     * existing parcels decode to.
     */
    enum Type  {
        SOCIAL("push_filtration_social_screen", R.string.push_filter_social_networks_not_found),
        SERVICE("push_filtration_coupon_screen", R.string.push_filter_coupon_services_not_found),
        FOLDER("push_filtration_folder_screen", R.string.push_filter_folders_not_found);

        private final String mKey;
        private final int mEmptyTitleId;

        Type(String key, int emptyTitleId) {
            mKey = key;
            mEmptyTitleId = emptyTitleId;
        }

        /**
         * Compares keys exactly; any unknown key, including null, ends in
         * IllegalArgumentException.
         */
        public static Type fromKey(String key) {
            for (Type type : Type.values()) {
                if (type.mKey.equals(key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No support for this switchKey");
        }

        public int getEmptyTitleId() {
            return mEmptyTitleId;
        }

        public String getKey() {
            return mKey;
        }
    }
}
