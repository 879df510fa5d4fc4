/*
 * Builds the round drawables for the sharing buttons. Each ShareButtons constant pairs an opaque
 * ARGB fill color with an icon resource, and createButtonDrawable stacks that icon over an oval
 * filled with the color. The class is used only through its static method.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;

import tormail.mail.ru.R;

/**
 * The round buttons that offer the ways to tell others the new address.
 */
public class SharingPreference {

    public enum ShareButtons {
        APPS(0xFF4CAF50, R.drawable.ic_all_apps),
        SMS(0xFF2196F3, R.drawable.ic_login_phone),
        EMAIL(0xFFFF9800, R.drawable.img_list_banner_add_mailbox);

        private final int mColor;
        private final int mIconRes;

        ShareButtons(int color, int iconRes) {
            mColor = color;
            mIconRes = iconRes;
        }
    }

    private SharingPreference() {
    }

    /**
     * The button's icon on a circle of the button's color.
     */
    public static Drawable createButtonDrawable(Context context, ShareButtons button) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(button.mColor);
        Drawable icon = ContextCompat.getDrawable(context, button.mIconRes);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{circle, icon});
        int inset = context.getResources().getDimensionPixelSize(R.dimen.dropdown_item_padding);
        // Layer 1 is the icon. Insetting it by the padding dimension on every side keeps it inside
        // the circle, which fills the whole bounds.
        drawable.setLayerInset(1, inset, inset, inset, inset);
        return drawable;
    }
}
