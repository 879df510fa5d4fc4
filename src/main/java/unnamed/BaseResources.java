/*
 * Starts from the wrapped object's assets, display metrics and configuration, and keeps that
 * object in mResources so a subclass can forward whatever it leaves unchanged.
 */
package unnamed;

import android.content.res.Resources;

/**
 * Resources that answer like the wrapped ones; subclasses change single answers.
 */
public abstract class BaseResources extends Resources {

    protected final Resources mResources;

    @SuppressWarnings("deprecation")
    protected BaseResources(Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        mResources = resources;
    }
}
