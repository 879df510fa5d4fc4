/*
 * Keeps a process-wide map from asset path to Typeface, guarded by a lock on the map itself, so
 * every caller asking for the same path shares one instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads typefaces from the app's assets once and keeps them, since each load reads the font file
 * anew.
 */
@LogConfig(logLevel = Level.D, logTag = "TypefaceUtil")
public class TypefaceUtil {

    private static final Log LOG = Log.getLog(TypefaceUtil.class);
    /**
     * Only ever added to, never cleared, so entries live as long as the process.
     */
    private static final Map<String, Typeface> sCache = new HashMap<>();

    private TypefaceUtil() {
    }

    /**
     * @param assetPath path in the assets, e.g. "fonts/Roboto-Medium.ttf"
     * @return the default typeface when the asset can't be loaded
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        // Lookup, load and store all happen under one lock, so two threads asking for a new path
        // can't both read the font file.
        synchronized (sCache) {
            Typeface typeface = sCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    // A failed load is not cached; Typeface.DEFAULT is returned and the next call
                    // tries the asset again.
                    LOG.w("can't load typeface " + assetPath, e);
                    return Typeface.DEFAULT;
                }
                sCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
