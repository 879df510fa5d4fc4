/*
 * Stand-in for the Facebook SDK (share, LikeView), written from the app's callers. It reaches no
 * Facebook service: it keeps the object to like and its layout settings, and shows no like count.
 */
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {
    private String mObjectId;
    private ObjectType mObjectType = ObjectType.UNKNOWN;
    private AuxiliaryViewPosition mAuxiliaryViewPosition = AuxiliaryViewPosition.BOTTOM;

    public LikeView(Context context) {
        super(context);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        mObjectId = objectId;
        mObjectType = objectType;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
        mAuxiliaryViewPosition = position;
    }

    public enum ObjectType {
        UNKNOWN, OPEN_GRAPH, PAGE
    }

    public enum AuxiliaryViewPosition {
        BOTTOM, INLINE, TOP
    }
}
