/*
 * A ContextWrapper constructed with no base context to delegate to.
 */
package unnamed;

import android.content.ContextWrapper;

public class DetachedContext extends ContextWrapper
{
	public DetachedContext()
	{
		super(null);
	}
}
