package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.fragments.adapter.PlateBindDelegate;

import unnamed.ServerConfig;

/**
 * A serializable plate whose identity is its upper-cased id plus its counter. Its place in a
 * decision tree is kept as a list of left and right steps in mHistory, and most text, images and
 * actions come from the tree node that the type's strategy picks for this plate.
 */
public class Plate implements Serializable, Comparable<Plate>, Identifier<String> {

    /**
     * Bundle key under which onRestoreState reads the integer list of tree steps.
     */
    public final static String SAVED_STATE_KEY = "saved_state_key_plates_history";
    public final static String THREADS_PREF_KEY = "threads_plate_secret_prefs_key";
    private static final long serialVersionUID = -7000813240264103924L;
    private long mCounter;
    private long mIndex;
    private String mId;
    private String mTypeId;
    private CustomPlateInfo mCustomPlateInfo;
    /**
     * Path through the type's tree: 0 for each left move and 1 for each right move, in order. It
     * is final, so restoring clears and refills this same list object.
     */
    private final List<Integer> mHistory = new ArrayList<>();
    private String mDomains;
    private int mShowTimesLimit = ServerConfig.DEFAULT_SHOW_TIMES_LIMIT;
    private String mSummary;
    private String mBtnText;
    private String mImgUrl;
    private String mSocialShareType;
    private String mTrackingUrl;

    /**
     * Every tree-dependent getter goes through getType(), which rebuilds the PlateType from the
     * stored id string on each call.
     */
    public PlateType.ShowLogicCalculator getCalculator(Context c) {
        return getType().getStrategy().getCalculator(c, this);
    }

    public PlateBindDelegate getBindDelegate() {
        return getType().getStrategy().getBindDelegate(this);
    }

    public PlateType getType() {
        return PlateType.create(mTypeId);
    }

    /**
     * Only the type's toString() is stored, and getType() turns it back into a PlateType.
     */
    public void setTypeId(@NotNull PlateType id) {
        mTypeId = id.toString();
    }

    public String getTypeId() {
        return mTypeId;
    }

    @Override
    public void setId(String id) {
        // Ids are upper-cased on set, so "abc" and "ABC" give equal plates; a null id throws here.
        mId = id.toUpperCase();
    }

    public long getIndex() {
        return mIndex;
    }

    public void setIndex(long index) {
        this.mIndex = index;
    }

    @Override
    public String getId() {
        return mId;
    }

    public CustomPlateInfo getCustomPlateInfo() {
        return mCustomPlateInfo;
    }

    public void setCustomPlateInfo(CustomPlateInfo customPlateInfo) {
        this.mCustomPlateInfo = customPlateInfo;
    }

    public long getCounter() {
        return mCounter;
    }

    public void setCounter(long counter) {
        this.mCounter = counter;
    }

    /**
     * The type's strategy resolves the node from this plate, so the result can change after each
     * move is added to the history.
     */
    public PlateType.TupleNode getCurrentNode() {
        return getType().getStrategy().getCurrent(this);
    }

    public int getShowTimesLimit() {
        return mShowTimesLimit;
    }

    public void setShowTimesLimit(int showTimesLimit) {
        this.mShowTimesLimit = showTimesLimit;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Plate{");
        sb.append("mId=").append(mId);
        sb.append(", mTypeId=").append(mTypeId);
        sb.append(", mIndex=").append(mIndex);
        sb.append(", mCounter=").append(mCounter);
        sb.append(", mCustomPlateInfo=").append(mCustomPlateInfo);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Plate)) return false;

        Plate plate = (Plate) o;

        if (mCounter != plate.mCounter) return false;
        return !(mId != null ? !mId.equals(plate.mId) : plate.mId != null);

    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        // Folds the 64-bit counter into an int by xoring its high and low halves.
        result = 31 * result + (int) (mCounter ^ (mCounter >>> 32));
        return result;
    }


    @Override
    public int compareTo(Plate another) {
        long otherIdx = another.getIndex();
        long selfIdx = getIndex();
        // Descending order: a plate with a larger index sorts first, so indexes 3 and 7 sort as 7,
        // 3, and the permission plates at -1 and -2 come after any plate with a non-negative
        // index.
        return otherIdx < selfIdx ? -1 : (otherIdx == selfIdx ? 0 : 1);
    }

    /**
     * The step id is recorded even when the child is null; the return value only tells the caller
     * whether that child existed.
     */
    private boolean moveToChildInternal(@Nullable PlateType.TupleNode node, int id) {
        mHistory.add(id);
        return node != null;
    }

    public boolean moveToRightChild() {
        return moveToChildInternal(getCurrentNode().getRightChild(), 1);
    }

    public boolean moveToLeftChild() {
        return moveToChildInternal(getCurrentNode().getLeftChild(), 0);
    }

    /**
     * The action receives the plate argument, which need not be this plate.
     */
    public void executeLeft(@NotNull FragmentActivity activity, @NotNull Plate plate) {
        getCurrentNode().getLeftAction().execute(activity, plate);
    }

    public void close(@NotNull FragmentActivity activity, @NotNull Plate plate) {
        getCurrentNode().getCloseAction().execute(activity, plate);
    }

    /**
     * The label is the type id, followed by "_" and the custom info type when custom info is set,
     * so type id "X" with custom type "Y" becomes "X_Y".
     */
    public String getLabel() {
        String typeId = getTypeId();
        if (mCustomPlateInfo != null) {
            typeId += "_" + mCustomPlateInfo.getType();
        }
        return typeId;
    }

    /**
     * Replaces the path in place, so holders of the list from getHistory see the new steps.
     */
    public void restoreTreePath(List<Integer> restoredHistory) {
        mHistory.clear();
        mHistory.addAll(restoredHistory);
    }

    @DrawableRes
    public int getImgId() {
        return getCurrentNode().getImgId();
    }

    public String getTextMsgId(Context context) {
        // A set summary overrides the node's string resource, which is loaded only when mSummary
        // is null.
        return mSummary == null ? context.getString(getCurrentNode().getTextMsgId()) : mSummary;
    }

    public String getCancelBtnTextId(Context context) {
        // Unlike the OK label and the text, the cancel label has no override field and always
        // comes from the node.
        return context.getString(getCurrentNode().getBtnCancelTextId());
    }

    public void executeRight(@NotNull FragmentActivity activity, @NotNull Plate plate) {
        getCurrentNode().getRightAction().execute(activity, plate);
    }

    public String getOkBtnTextId(Context context) {
        // mBtnText wins over the node's OK label resource in the same way as the summary.
        return mBtnText == null ? context.getString(getCurrentNode().getBtnOkTextId()) : mBtnText;
    }

    /**
     * Returns the live list, so changes made through it alter the plate's path; getSaveState
     * returns a copy instead.
     */
    List<Integer> getSaveStateRaw() {
        return mHistory;
    }

    public ArrayList<Integer> getSaveState() {
        return new ArrayList<>(mHistory);
    }

    public Bundle onSaveInstantState(Bundle out) {
        if (!getBindDelegate().isPersistable()) {
            getSaveState().clear();
        }
        return out;
    }

    public String getRawDomains() {
        return mDomains;
    }

    public void setDomains(String domains) {
        mDomains = domains;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getBtnText() {
        return mBtnText;
    }

    public void setBtnText(String btnText) {
        mBtnText = btnText;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public void setSocialShareType(String socialShareType) {
        mSocialShareType = socialShareType;
    }

    public SocialShareType getSocialShareType() {
        return SocialShareType.create(mSocialShareType);
    }

    /**
     * Parses mDomains as a JSON array of strings. A null field gives an empty list, and a
     * JSONException is swallowed, keeping any entries added before it.
     */
    @NotNull
    public List<String> getDomains() {
        final List<String> domains = new ArrayList<>();
        if (mDomains != null) {
            try {
                final JSONArray domainsArray = new JSONArray(mDomains);
                for (int i = 0; i < domainsArray.length(); i++) {
                    domains.add(domainsArray.getString(i));
                }
            } catch (JSONException ignored) {
            }
        }
        return domains;
    }

    public void onRestoreState(Bundle savedInstanceState) {
        // Reads the list stored under SAVED_STATE_KEY and replaces the current path with it.
        restoreTreePath(savedInstanceState.getIntegerArrayList(SAVED_STATE_KEY));
    }

    public List<Integer> getHistory() {
        // Returns the live history list, the same object getSaveStateRaw returns.
        return mHistory;
    }

    public static Plate createContactsPermissionPlate(@org.jetbrains.annotations.Nullable Configuration configuration) {
        // The contacts plate gets index -1 and the storage plate -2, so under compareTo the
        // contacts plate sorts before the storage one.
        return createPermissionPlate(configuration, -1, PlateType.PERMISSION_CONTACTS);
    }

    public static Plate createExternalStoragePermissionPlate(@org.jetbrains.annotations.Nullable Configuration configuration) {
        return createPermissionPlate(configuration, -2, PlateType.PERMISSION_EXTERNAL_STORAGE);
    }

    private static Plate createPermissionPlate(@org.jetbrains.annotations.Nullable Configuration configuration, int index, PlateType type) {
        // Builds a plate whose id is the type's string upper-cased and whose type id is that same
        // string before upper-casing.
        Plate plate = new Plate();
        plate.setIndex(index);
        plate.setTypeId(type);
        plate.setId(type.toString());
        // The counter is fixed at 5 and takes part in equality, so two plates of the same type
        // built here are equal.
        plate.setCounter(5);
        plate.setShowTimesLimit(ServerConfig.DEFAULT_SHOW_TIMES_LIMIT);
        return plate;
    }

    public String getTrackingUrl() {
        return mTrackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.mTrackingUrl = trackingUrl;
    }

    /**
     * Each constant carries an app package string; UNIFIED carries null, which is why getPkg is
     * nullable.
     */
    public enum SocialShareType {
        VK("com.vkontakte.android"),
        FB("com.facebook.katana"),
        OK("ru.ok.android"),
        GP("com.google.android.apps.plus"),
        UNIFIED(null);

        private final String mPkg;

        SocialShareType(String pkg) {
            mPkg = pkg;
        }

        @org.jetbrains.annotations.Nullable
        public String getPkg() {
            return mPkg;
        }

        /**
         * Matches by constant name ignoring case, so "vk" gives VK; a null or unknown string falls
         * through to UNIFIED.
         */
        public static SocialShareType create(String ssType) {
            for (SocialShareType socialShareType : values()) {
                if (socialShareType.toString().equalsIgnoreCase(ssType)) {
                    return socialShareType;
                }
            }
            return UNIFIED;
        }
    }
}
