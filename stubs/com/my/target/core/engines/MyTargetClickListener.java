/*
 * Stand-in for the myTarget SDK (core.engines.MyTargetClickListener), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.core.engines;

/**
 * Hears clicks on a banner, by banner id.
 */
public interface MyTargetClickListener {
    void onClick(String bannerId);
}
