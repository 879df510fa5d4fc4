/*
 * Stand-in for the myTarget SDK (nativeads.banners.NativeAppwallBanner), written from the app's callers; it has no ad server and
 * serves no ad.
 */
package com.my.target.nativeads.banners;

import com.my.target.nativeads.models.ImageData;

/**
 * One app of the app wall.
 */
public class NativeAppwallBanner {
    private final String mId;
    private final String mTitle;
    private final String mDescription;
    private final ImageData mIcon;
    private final ImageData mCrossNotifIcon;
    private final boolean mItemHighlight;
    private final boolean mRequireCategoryHighlight;
    private final boolean mSubItem;

    public NativeAppwallBanner(String id, String title, String description, ImageData icon,
                               ImageData crossNotifIcon, boolean itemHighlight,
                               boolean requireCategoryHighlight, boolean subItem) {
        mId = id;
        mTitle = title;
        mDescription = description;
        mIcon = icon;
        mCrossNotifIcon = crossNotifIcon;
        mItemHighlight = itemHighlight;
        mRequireCategoryHighlight = requireCategoryHighlight;
        mSubItem = subItem;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public ImageData getIcon() {
        return mIcon;
    }

    public ImageData getCrossNotifIcon() {
        return mCrossNotifIcon;
    }

    public boolean isItemHighlight() {
        return mItemHighlight;
    }

    public boolean isRequireCategoryHighlight() {
        return mRequireCategoryHighlight;
    }

    public boolean isSubItem() {
        return mSubItem;
    }
}
