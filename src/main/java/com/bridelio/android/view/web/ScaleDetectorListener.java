/*
 * Forwards the three scale callbacks to a listener that is pulled by reflection out of the zoom
 * manager object. The listener is looked up once, in the constructor, and kept for the life of
 * this object. The search starts at the manager's own class and then walks each superclass, so a
 * field declared lower in the hierarchy is tried first. With no manager, or no field holding a
 * listener, every callback does nothing.
 */
package com.bridelio.android.view.web;

import android.view.ScaleGestureDetector;

import java.lang.reflect.Field;

/**
 * Scale listener of the pre-KitKat web view whose zoom manager keeps its own scale listener: the
 * calls go to the listener the zoom manager holds, found among its fields; without one they do
 * nothing.
 */
class ScaleDetectorListener implements ScaleGestureDetector.OnScaleGestureListener {

    private final ScaleGestureDetector.OnScaleGestureListener mDelegate;

    ScaleDetectorListener(Object zoomManager) {
        mDelegate = findListener(zoomManager);
    }

    private static ScaleGestureDetector.OnScaleGestureListener findListener(Object zoomManager) {
        if (zoomManager == null) {
            return null;
        }
        // The first field of a listener type that holds a non-null value wins. A null field is
        // passed over and the search goes on, while an access failure ends the search with no
        // delegate.
        for (Class<?> type = zoomManager.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (ScaleGestureDetector.OnScaleGestureListener.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(zoomManager);
                        if (value != null) {
                            return (ScaleGestureDetector.OnScaleGestureListener) value;
                        }
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return mDelegate != null && mDelegate.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // With no delegate this returns false, which tells the detector not to follow the rest of
        // the gesture.
        return mDelegate != null && mDelegate.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (mDelegate != null) {
            mDelegate.onScaleEnd(detector);
        }
    }
}
