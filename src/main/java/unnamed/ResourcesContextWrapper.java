/*
 * Context wrapper that hands out a ScalingResources view over the wrapped context's resources, so
 * code that reads resources through it gets the clamped scaling span.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class ResourcesContextWrapper extends ContextWrapper {

	/**
	 * Created once in the constructor; every getResources call returns this same object.
	 */
	private ScalingResources resources;

	public ResourcesContextWrapper(Context context) {
		super(context);
		resources = new ScalingResources(context.getResources());
	}

	@Override
	public Resources getResources() {
		return resources;
	}
	
}
