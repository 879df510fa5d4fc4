/*
 * Stand-in for the myTarget SDK (core.models.ViewSettings), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.core.models;

import android.graphics.Color;

/**
 * Colours and bold flags of a banner view.
 */
public class ViewSettings {
    private int mBackgroundColor = Color.WHITE;
    private int mPressedBackgroundColor = Color.LTGRAY;
    private int mTitleColor = Color.BLACK;
    private int mSubtitleColor = Color.DKGRAY;
    private int mDescriptionColor = Color.DKGRAY;
    private int mDisclaimerColor = Color.GRAY;
    private int mVotesColor = Color.GRAY;
    private int mCtaTextColor = Color.WHITE;
    private int mCtaBackgroundColor = Color.rgb(0x00, 0x7a, 0xff);
    private int mCtaPressedBackgroundColor = Color.rgb(0x00, 0x5a, 0xc0);
    private int mAgeRestrictionsTextColor = Color.GRAY;
    private int mAgeRestrictionsBackgroundColor = Color.TRANSPARENT;
    private int mAgeRestrictionsBorderColor = Color.GRAY;
    private boolean mTitleBold = true;
    private boolean mSubtitleBold;
    private boolean mDescriptionBold;
    private boolean mDisclaimerBold;
    private boolean mVotesBold;
    private boolean mCtaBold;

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getPressedBackgroundColor() {
        return mPressedBackgroundColor;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public int getSubtitleColor() {
        return mSubtitleColor;
    }

    public int getDescriptionColor() {
        return mDescriptionColor;
    }

    public int getDisclaimerColor() {
        return mDisclaimerColor;
    }

    public int getVotesColor() {
        return mVotesColor;
    }

    public int getCtaTextColor() {
        return mCtaTextColor;
    }

    public int getCtaBackgroundColor() {
        return mCtaBackgroundColor;
    }

    public int getCtaPressedBackgroundColor() {
        return mCtaPressedBackgroundColor;
    }

    public int getAgeRestrictionsTextColor() {
        return mAgeRestrictionsTextColor;
    }

    public int getAgeRestrictionsBackgroundColor() {
        return mAgeRestrictionsBackgroundColor;
    }

    public int getAgeRestrictionsBorderColor() {
        return mAgeRestrictionsBorderColor;
    }

    public boolean isTitleBold() {
        return mTitleBold;
    }

    public boolean isSubtitleBold() {
        return mSubtitleBold;
    }

    public boolean isDescriptionBold() {
        return mDescriptionBold;
    }

    public boolean isDisclaimerBold() {
        return mDisclaimerBold;
    }

    public boolean isVotesBold() {
        return mVotesBold;
    }

    public boolean isCtaBold() {
        return mCtaBold;
    }
}
