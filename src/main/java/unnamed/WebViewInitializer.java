/*
 * Creates one throwaway WebView from the application context, only on releases before KitKat and
 * only until one creation succeeds. getInstance returns the instance that Locator gives for the
 * context.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AndroidRuntimeException;
import android.webkit.WebView;

import ru.pelraro.Locator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "WebViewInitializer")
public class WebViewInitializer {
    private final Context context;
    private boolean initialized;
    private boolean needsInit = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);

    public WebViewInitializer(Context context) {
        this.context = context;
    }

    @NonNull
    public static WebViewInitializer getInstance(@NonNull Context context) {
        return Locator.from(context).locate(WebViewInitializer.class);
    }

    public void initWebViewIfNeeded() {
        // A failure whose cause is NameNotFoundException is swallowed and leaves initialized
        // false, so a later call tries again. Any other AndroidRuntimeException propagates to the
        // caller.
        if (this.needsInit && !this.initialized) {
            try {
                // The application context is used so the WebView keeps no reference to a
                // shorter-lived context.
                new WebView(this.context.getApplicationContext());
                this.initialized = true;
            } catch (AndroidRuntimeException e) {
                if (!(e.getCause() instanceof PackageManager.NameNotFoundException)) {
                    throw e;
                }
            }
        }
    }
}
