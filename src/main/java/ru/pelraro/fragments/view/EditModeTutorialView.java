/*
 * Covers the screen for a tutorial: it fills a solid background, cuts two transparent circles at
 * avatar positions, and draws a checkbox icon with an arrow beside each. One text child is laid
 * out centred vertically between the arrows. Placement, cutting and text sizing all depend on
 * setAvatarsParams, which stores the two top-left points and an AvatarsSize, loads the radius and
 * icon, and requests layout. The text child is found by its tutorial_text id when it is added.
 * AvatarsParams writes the two Points and the size to a Parcel and reads them back in that order.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tormail.mail.ru.R;

public class EditModeTutorialView extends ViewGroup {

    /**
     * Bounds are set at load to start at the origin, and drawArrow positions the arrows by
     * translating the canvas.
     */
    private Drawable arrowUp;
    private Drawable arrowDown;
    private Drawable avatarIcon;
    private Paint backgroundPaint;
    private Paint clearPaint;
    /**
     * The child with the tutorial_text id; measurement and layout use it directly.
     */
    private View textView;
    private int backgroundColor;
    private AvatarsParams avatarsParams;
    private int avatarRadius;
    private int elementsPadding;
    private int textRightPadding;

    public EditModeTutorialView(Context context) {
        this(context, null);
    }

    public EditModeTutorialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditModeTutorialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroups skip onDraw unless willNotDraw is cleared, so without this the overlay would
        // never paint.
        setWillNotDraw(false);
        // The holes are cleared in the view's own layer; without one, CLEAR would wipe the window
        // pixels beneath too and leave the holes black.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        arrowUp = loadVectorDrawable(R.drawable.tutorial_edit_mode_arrow_up);
        arrowDown = loadVectorDrawable(R.drawable.tutorial_edit_mode_arrow_down);
        elementsPadding = getResources().getDimensionPixelSize(R.dimen.tutorial_elements_padding);
        textRightPadding = getResources().getDimensionPixelSize(R.dimen.tutorial_text_right_padding);
        readAttributes(attrs);
        initPaints();
    }

    private Drawable loadVectorDrawable(int resId) {
        final Drawable drawable = VectorDrawableCompat.create(getResources(), resId, null);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    private void readAttributes(AttributeSet attrs) {
        final int[] attributesToRetrieve = new int[] {
                R.attr.tutorial_background
        };

        final TypedArray ta = getContext().obtainStyledAttributes(attrs, attributesToRetrieve);
        if (ta != null) {
            // Black is the fallback when the theme or XML gives no tutorial_background.
            backgroundColor = ta.getColor(0, getResources().getColor(android.R.color.black));
            ta.recycle();
        }
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode makes the covered pixels transparent whatever the colour, which cuts the
        // avatar holes.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Any child with this id replaces the stored text view. The child is then added through
        // the one-argument addView, so the params given here are not passed on.
        if (child.getId() == R.id.tutorial_text) {
            textView = child;
        }
        super.addView(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getContentLeft reads avatarsParams and avatarIcon, so setAvatarsParams has to come
        // before measurement. The text spans from the content left edge to textRightPadding short
        // of the right edge.
        int availableWidth = getMeasuredWidth() - getContentLeft() - textRightPadding;
        textView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Until avatar params exist, the text child is not laid out.
        if (avatarsParams != null) {
            int contentLeft = getContentLeft();
            // Example: first y=100, second y=500 and arrow height 80 give 320 px free. For a 60 px
            // tall text, contentTop = 180 + 160 - 30 = 310.
            int availableHeight = avatarsParams.secondPoint.y - avatarsParams.firstPoint.y - arrowUp.getIntrinsicHeight();
            // top = first avatar top + arrow height + center of empty space available
            int contentTop = (avatarsParams.firstPoint.y + arrowUp.getIntrinsicHeight()) +
                    availableHeight / 2 - textView.getMeasuredHeight() / 2;

            textView.layout(contentLeft, contentTop, contentLeft + textView.getMeasuredWidth(),
                    contentTop + textView.getMeasuredHeight());
        }
    }

    private int getContentLeft() {
        // Example: x=16, icon 40, arrow 48 and padding 8 give 16 + 40 + 48 + 16 = 120, one padding
        // after the arrow.
        return avatarsParams.firstPoint.x + avatarIcon.getIntrinsicWidth() +
                arrowUp.getIntrinsicWidth() + elementsPadding * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTutorial(canvas);
    }

    private void drawTutorial(Canvas canvas) {
        // The background covers the whole canvas first, and the two circles are cleared out of it
        // afterwards.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        if (avatarsParams != null) {
            // Points are the avatars' top-left corners, so each circle centre is shifted by the
            // radius on both axes.
            canvas.drawCircle(avatarsParams.firstPoint.x + avatarRadius,
                    avatarsParams.firstPoint.y + avatarRadius, avatarRadius, clearPaint);
            canvas.drawCircle(avatarsParams.secondPoint.x + avatarRadius,
                    avatarsParams.secondPoint.y + avatarRadius, avatarRadius, clearPaint);
            drawArrow(canvas, arrowUp, avatarsParams.firstPoint);
            drawArrow(canvas, arrowDown, avatarsParams.secondPoint);
        }
    }

    /**
     * Draws the icon at the point, then the arrow one padding to the icon's right; save and
     * restore undo the translations.
     */
    private void drawArrow(Canvas canvas, Drawable arrow, Point initialPoint) {
        canvas.save();
        canvas.translate(initialPoint.x, initialPoint.y);
        avatarIcon.draw(canvas);
        int translateDx = avatarIcon.getIntrinsicWidth() + elementsPadding;
        canvas.translate(translateDx, 0);
        arrow.draw(canvas);
        canvas.restore();
    }

    public void setAvatarsParams(AvatarsParams avatarsParams) {
        this.avatarsParams = avatarsParams;
        // The radius is half the avatar dimension. The icon is loaded here because drawing and
        // getContentLeft read it.
        this.avatarRadius = this.avatarsParams.size.getSize(getContext()) / 2;
        this.avatarIcon = this.avatarsParams.size.getIcon(getContext());
        requestLayout();
    }

    /**
     * Pairs each avatar dimension resource with its checkbox icon resource.
     */
    public enum AvatarsSize {
        LARGE(R.dimen.mail_list_avatar_large, R.drawable.avatar_checkbox_large),
        SMALL(R.dimen.mail_list_avatar_small, R.drawable.avatar_checkbox_small);

        private int mSizeRes;
        private int mIconRes;

        AvatarsSize(int sizeRes, int iconRes) {
            mSizeRes = sizeRes;
            mIconRes = iconRes;
        }

        int getSize(Context context) {
            return context.getResources().getDimensionPixelSize(mSizeRes);
        }

        Drawable getIcon(Context context) {
            Drawable drawable = context.getResources().getDrawable(mIconRes);
            // Bounds at the origin let drawArrow place the icon by translating the canvas.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }

    public static class AvatarsParams implements Parcelable {
        private AvatarsSize size;

        private Point firstPoint;
        private Point secondPoint;

        public static final Creator<AvatarsParams> CREATOR = new Creator<AvatarsParams>() {
            public AvatarsParams createFromParcel(Parcel parcel) {
                return createParams(parcel);
            }

            @Override
            public AvatarsParams[] newArray(int size) {
                return createParamsArray(size);
            }

            public AvatarsParams createParams(Parcel parcel) {
                AvatarsParams toReturn = new AvatarsParams();
                toReturn.readFromParcel(parcel);
                return toReturn;
            }

            public AvatarsParams[] createParamsArray(int size) {
                return new AvatarsParams[size];
            }
        };

        /**
         * The CREATOR builds instances through this empty constructor and then fills them with
         * readFromParcel.
         */
        public AvatarsParams() {
        }

        public AvatarsParams(Point firstAvatarPoint, Point secondAvatarPoint, AvatarsSize size) {
            this.firstPoint = firstAvatarPoint;
            this.secondPoint = secondAvatarPoint;
            this.size = size;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeParcelable(firstPoint, flags);
            parcel.writeParcelable(secondPoint, flags);
            // The enum goes last as a Serializable, and readFromParcel reads it last.
            parcel.writeSerializable(size);
        }

        public void readFromParcel(Parcel parcel) {
            // The Point class loader is passed so the framework Point can be rebuilt from the
            // Parcel.
            firstPoint = parcel.readParcelable(Point.class.getClassLoader());
            secondPoint = parcel.readParcelable(Point.class.getClassLoader());
            size = (AvatarsSize) parcel.readSerializable();
        }
    }
}
