/*
 * A link movement method that shares one lazily created instance and shows a short toast when no
 * activity can handle a tapped link.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Singleton link movement method. Also catches exceptions if there is no suitable activity for action, attached to link.
 *
 */
public class SafeLinkMovementMethod extends LinkMovementMethod
{

	private static SafeLinkMovementMethod instance;

	private SafeLinkMovementMethod() {}

	public static SafeLinkMovementMethod obtain()
	{
		if (instance == null) {
			instance = new SafeLinkMovementMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
	{
		boolean result = true;
		// When no activity is found, the toast is shown and true is returned, so the touch counts
		// as handled.
		try {
			result = super.onTouchEvent(widget, buffer, event);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(widget.getContext(), R.string.noActivityForLink, Toast.LENGTH_SHORT).show();
		}
		return result;
	}
}
