/*
 * Derives four keys for one account's push folder filter sets: plain and reserved variants for
 * both the unchecked set and the with-notifications set.
 */
package ru.pelraro.mailbox.content;

public class AccountFoldersPushFiltersKeyStore {

    private static final String RESERVED = "_reserved";
    private static final String WITH_NOTIFICATIONS = "_with_notifications";
    private final String mUncheckedDataSetKey;
    private final String mReservedUncheckedDataSetKey;
    private final String mCheckedDataSetKey;
    private final String mReservedCheckedDataSetKey;

    public AccountFoldersPushFiltersKeyStore(String accountLogin) {
        // For login "user" the keys are push_filtration_folder_set_user,
        // push_filtration_folder_set_user_reserved,
        // push_filtration_folder_set_user_with_notifications and
        // push_filtration_folder_set_user_with_notifications_reserved.
        this.mUncheckedDataSetKey = "push_filtration_folder_set_" + accountLogin;
        this.mReservedUncheckedDataSetKey = "push_filtration_folder_set_" + accountLogin + RESERVED;
        this.mCheckedDataSetKey = "push_filtration_folder_set_" + accountLogin + WITH_NOTIFICATIONS;
        this.mReservedCheckedDataSetKey = "push_filtration_folder_set_" + accountLogin + WITH_NOTIFICATIONS + RESERVED;
    }

    public String getCheckedDataSetKey() {
        return mCheckedDataSetKey;
    }

    public String getReservedCheckedDataSetKey() {
        return mReservedCheckedDataSetKey;
    }

    public String getUncheckedDataSetKey() {
        return mUncheckedDataSetKey;
    }

    public String getReservedUncheckedDataSetKey() {
        return mReservedUncheckedDataSetKey;
    }

}
