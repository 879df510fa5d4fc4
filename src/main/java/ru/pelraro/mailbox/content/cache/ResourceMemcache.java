/*
 * Declares put and get for string and drawable resource entries, each of which returns a string,
 * and for base64-encoded layouts. String and drawable lookups also take a Configuration, while a
 * layout lookup takes only a resource name, and invalidate() takes no key.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.res.Configuration;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;

/**
 * Cache for drawables, strings and layouts.
 */
public interface ResourceMemcache {

    String putString(StringResEntry stringRes);

    @Nullable
    String getString(String key, Configuration configuration);

    String putDrawable(DrawableResEntry drawableRes);

    @Nullable
    String getDrawable(String key, Configuration configuration);

    String putLayout(String layoutResId, String layoutBase64, String key);

    @Nullable
    String getLayout(String resource);

    void invalidate();
}
