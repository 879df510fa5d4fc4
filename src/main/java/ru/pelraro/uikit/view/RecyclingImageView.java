package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.Recyclable;

/**
 * Image view that tells a recyclable drawable whether it is still being displayed.
 */
@LogConfig(logTag = "RecyclingImageView", logLevel = Level.D)
public class RecyclingImageView extends AppCompatImageView {
    private static final Log log = Log.getLog(RecyclingImageView.class);

    private boolean recycleOnDetach = true;
    
    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When the view is detached from the window it clears the attached
     * drawable, unless recycling was disabled.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (recycleOnDetach) {
        	// marks the current drawable as no longer displayed
            setImageDrawable(null);
        }
        log.d("detached image view");
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable oldDrawable = getDrawable();   // can be null
        super.setImageDrawable(drawable);       // can be null
        // The new drawable is marked first, so setting the same drawable again ends with it marked
        // as not displayed.
        setDrawableDisplayed(drawable, true);    // new drawable
        setDrawableDisplayed(oldDrawable, false);//old drawable
    }

    /**
     * Sets the display status on the drawable if it is recyclable.
     * If drawable is null nothing happens.
     */
    private static void setDrawableDisplayed(Drawable drawable, boolean status) {
        if (drawable instanceof Recyclable) {
            ((Recyclable)drawable).setIsDisplayed(status);
        }
    }

    /**
     * Keeps the drawable when the view is detached, for example when the view is reattached and
     * should still show its image.
     */
    public void disableRecycle() {
    	recycleOnDetach = false;
    }
}
