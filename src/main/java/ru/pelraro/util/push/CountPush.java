/*
 * An immutable push that holds two unread counters for one profile.
 */
package ru.pelraro.util.push;

/**
 * Unread counters of a push: the total over all accounts and the count of the push's account.
 */
public class CountPush extends PushMessage {

    /**
     * Fixed at 1, so serialized pushes stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Also returned by getProfileId, which overrides PushMessage.
     */
    private final String mProfileId;
    private final int mCounter;
    private final int mCounterAccount;

    public CountPush(String profileId, int counter, int counterAccount) {
        mProfileId = profileId;
        mCounter = counter;
        mCounterAccount = counterAccount;
    }

    @Override
    public String getProfileId() {
        return mProfileId;
    }

    public int getCounter() {
        return mCounter;
    }

    public int getCounterAccount() {
        return mCounterAccount;
    }
}
