package ru.pelraro.ui.attachmentsgallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the attachment gallery, one attachment a page.
 */
public class AttachmentPager extends ViewPager {

    public AttachmentPager(Context context) {
        super(context);
    }

    public AttachmentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
