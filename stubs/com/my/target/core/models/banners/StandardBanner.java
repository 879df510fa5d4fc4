/*
 * Stand-in for the myTarget SDK (core.models.banners.StandardBanner), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.core.models.banners;

import com.my.target.core.models.ImageData;

/**
 * A standard banner: texts, rating, votes, image, its type ("teaser", ...) and navigation type
 * ("store", "web", ...).
 */
public class StandardBanner {
    private final String mId;
    private final String mType;
    private final String mNavigationType;
    private final String mTitle;
    private final String mSubtitle;
    private final String mDescription;
    private final String mDisclaimer;
    private final String mCtaText;
    private final String mAgeRestrictions;
    private final float mRating;
    private final int mVotes;
    private final ImageData mImage;

    public StandardBanner(String id, String type, String navigationType, String title, String subtitle,
                          String description, String disclaimer, String ctaText, String ageRestrictions,
                          float rating, int votes, ImageData image) {
        mId = id;
        mType = type;
        mNavigationType = navigationType;
        mTitle = title;
        mSubtitle = subtitle;
        mDescription = description;
        mDisclaimer = disclaimer;
        mCtaText = ctaText;
        mAgeRestrictions = ageRestrictions;
        mRating = rating;
        mVotes = votes;
        mImage = image;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getNavigationType() {
        return mNavigationType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDisclaimer() {
        return mDisclaimer;
    }

    public String getCtaText() {
        return mCtaText;
    }

    public String getAgeRestrictions() {
        return mAgeRestrictions;
    }

    public float getRating() {
        return mRating;
    }

    public int getVotes() {
        return mVotes;
    }

    public ImageData getImage() {
        return mImage;
    }
}
