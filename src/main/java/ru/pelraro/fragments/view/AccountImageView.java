/*
 * Image view that tints itself by drawable state. It reads a color state list from attributes and
 * adds a custom highlighted state. setHighlighted rebuilds the drawable state, and
 * refreshDrawableState then picks the matching color and applies it with SRC_ATOP, so only the
 * image's opaque pixels take the tint.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import tormail.mail.ru.R;

import unnamed.QuickActionResources;

public class AccountImageView extends RoundedImageView {

    private boolean highlighted = false;

    private ColorStateList colorStateList;

    public AccountImageView(Context context) {
        this(context, null);
    }

    public AccountImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        readAttributes(attrs);
    }

    public void readAttributes(AttributeSet attrs) {
        // Index 0 of the styleable holds the tint list. getColorStateList gives null when the
        // attribute is unset.
        TypedArray arr = getContext().obtainStyledAttributes(attrs, QuickActionResources.Styleable.ACCOUNT_IMAGE);
        if (arr != null) {
            colorStateList = arr.getColorStateList(0);
            arr.recycle();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot, which mergeDrawableStates fills with the highlighted attribute
        // when it is set.
        int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            mergeDrawableStates(states, new int[]{R.attr.hightlighted});
        }
        return states;
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        // States that match nothing get transparent, which under SRC_ATOP leaves the image
        // untinted. Without a color list from attributes no filter is applied.
        if (colorStateList == null) {
            return;
        }
        int color = colorStateList.getColorForState(getDrawableState(), getResources().getColor(android.R.color.transparent));
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        setColorFilter(filter);
    }

    public void setHighlighted(boolean highlighted) {
        // Repeating the current value does nothing, which avoids a needless state refresh and new
        // filter.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            refreshDrawableState();
        }
    }
}
