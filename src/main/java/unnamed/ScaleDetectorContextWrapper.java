/*
 * Wraps a context so that code reading the application info through it sees a lowered target SDK,
 * while every other call still goes to the base context.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Build;

/**
 * Context for the message container's ScaleGestureDetector. The detector turns quick scale (double
 * tap and drag) on for apps that target KitKat or later; the container handles double taps itself,
 * so this context reports a Jelly Bean MR2 target and quick scale stays off.
 */
public class ScaleDetectorContextWrapper extends ContextWrapper {

    public ScaleDetectorContextWrapper(Context base) {
        super(base);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        // Copies the real info instead of editing the object the base context returns, so the rest
        // of the app still sees its true target.
        ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
        info.targetSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2;
        return info;
    }
}
