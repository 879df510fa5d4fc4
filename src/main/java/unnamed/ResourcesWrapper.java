/*
 * The constructor copies the assets, display metrics and configuration of an existing Resources
 * into the new one through the deprecated public Resources constructor.
 */
package unnamed;

import android.content.res.Resources;

/**
 * Resources over the app's own assets and configuration, for a subclass that serves some strings
 * and drawables from elsewhere.
 */
public abstract class ResourcesWrapper extends Resources {

    @SuppressWarnings("deprecation")
    protected ResourcesWrapper(Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }
}
