/*
 * Wraps Android Resources so that strings and drawables pushed by a remote configuration take
 * precedence over the packaged ones. Configuration updates feed a resource memcache, which
 * getString and getText consult by resource name and current configuration before falling back to
 * the wrapped resources. Drawables are stored as URLs. Callers register observers per resource
 * key, and when the bitmap is not already in the image loader's memory cache a load starts whose
 * result goes to each observer registered for that key. A configuration update also starts loading
 * any drawable that already has observers.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.AdLoadBuilder;
import unnamed.AsyncTaskCommand;
import unnamed.CommandResult;
import unnamed.ConfigurationManager;
import unnamed.ImageParameters;
import unnamed.LoadBitmapCmd;
import unnamed.MailImageLoader;
import unnamed.ResourcesWrapper;

public class MailResources extends ResourcesWrapper {

    private final ResourceMemcache mMemcache;
    /**
     * Observers per resource name and screen size type. Each list is copy-on-write, so iterating
     * it during notification tolerates observers being registered or unregistered at the same
     * time.
     */
    private final Map<ResourceKey, List<DrawableLoadingObserver>> mDrawableObservers;
    private CommonDataManager mDataManager;

    /**
     * Field initializers run before this body, so the listener passed to addListener already
     * exists.
     */
    public MailResources(CommonDataManager dataManager, Resources res) {
        super(res);
        mDataManager = dataManager;
        Locator locator = Locator.from(mDataManager.getApplicationContext());
        ConfigurationManager configurationManager = locator.locate(ConfigurationManager.class);
        configurationManager.addListener(mConfigurationUpdateListener);
        mMemcache = new ResourceMemcacheImpl();
        mDrawableObservers = new ConcurrentHashMap<>();
    }

    /**
     * For each pushed drawable, the key is rebuilt from its screen size type and converted
     * resource id. It must equal the key that getKeyByResId builds from resource name and current
     * configuration; otherwise waiting observers are not found and no load starts.
     */
    private final ConfigurationManager.ConfigurationListener mConfigurationUpdateListener = new ConfigurationManager.ConfigurationListener() {
        @Override
        public void onConfigurationUpdated(Configuration configuration) {
            for(StringResEntry s : configuration.getStrings()) {
                putString(s);
            }
            for (DrawableResEntry drawable : configuration.getDrawables()) {
                putDrawable(drawable);
                ResourceKey.ResourceConfiguration resourceConfiguration = new ResourceKey.ResourceConfiguration(drawable.getScreenSizeType());
                String drawableResId = ResourceMemcacheImpl.convertDrawableResId(drawable.getKey());
                ResourceKey resourceKey = new ResourceKey(drawableResId, resourceConfiguration);
                // A load starts only when an observer is waiting; otherwise the new URL is just
                // stored for the next pickDrawable or registration.
                if (mDrawableObservers.containsKey(resourceKey) && !mDrawableObservers.get(resourceKey).isEmpty()) {
                    executeLoadImageCommand(mDataManager.getApplicationContext(),
                                            drawable.getDrawableUrl(),
                                            resourceKey);
                }
            }
        }
    };


    @Override
    public String getString(int id) throws NotFoundException {
        // A null from the memcache means there is no override for this name and configuration, so
        // the packaged string is used.
        String s = mMemcache.getString(getResourceName(id), getConfiguration());
        if (s == null) {
            return super.getString(id);
        } else {
            return s;
        }
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        // Returns the plain String from getString, so any styling in the packaged text is dropped.
        return getString(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // A missing resource and a null string both return the default.
        String s;
        try {
            s = getString(id);
        } catch (NotFoundException e) {
            s = null;
        }
        if (s == null) {
            return def;
        } else {
            return s;
        }
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        final String raw = getString(id);
        // Formatting uses the locale of the current configuration and applies to the override
        // string when one exists.
        return String.format(getConfiguration().locale, raw, formatArgs);
    }

    public String putString(StringResEntry string) {
        return mMemcache.putString(string);
    }

    public String putDrawable(DrawableResEntry drawable) {
        return mMemcache.putDrawable(drawable);
    }

    /**
     * Returns a drawable only when its URL is known and the bitmap is already in the image
     * loader's memory cache. Otherwise it returns null and starts no load.
     */
    public BitmapDrawable pickDrawable(int id) {
        BitmapDrawable drawable = null;

        String drawableUrl = getDrawableUrl(id);

        if (drawableUrl != null) {
            MailImageLoader imageLoader = ((MailApplication) mDataManager.getApplicationContext()).getImageLoader();

            ImageParameters imageParameters = new ImageParameters(drawableUrl);
            drawable = imageLoader.getMemoryCache().get(imageParameters.getId());
        }

        return drawable;
    }

    void invalidate() {
        mMemcache.invalidate();
    }

    ResourceMemcache getMemcache() {
        return mMemcache;
    }

    /**
     * The key takes the screen size type from the current configuration, so registrations made
     * under different configurations land in different lists.
     */
    private ResourceKey getKeyByResId(int id) {
        String screenSizeType = ResourceMemcacheImpl.createScreenSizeType(getConfiguration());
        ResourceKey.ResourceConfiguration resourceConfiguration = new ResourceKey.ResourceConfiguration(screenSizeType);
        return new ResourceKey(getResourceName(id), resourceConfiguration);
    }

    private String getDrawableUrl(int id) {
        return mMemcache.getDrawable(getResourceName(id), getConfiguration());
    }

    /**
     * Adds the observer, then acts in one of three ways. It calls the observer at once with a
     * cached bitmap, or starts a load if the URL is known but not cached, or waits for a
     * configuration update to supply a URL. The immediate callback runs on the caller's thread
     * before this method returns.
     */
    public void registerDrawableObserver(int drawableResId, DrawableLoadingObserver observer) {
        ResourceKey resourceKey = getKeyByResId(drawableResId);
        if (mDrawableObservers.containsKey(resourceKey)) {
            mDrawableObservers.get(resourceKey).add(observer);
        } else {
            List<DrawableLoadingObserver> observers = new CopyOnWriteArrayList<>();
            observers.add(observer);
            mDrawableObservers.put(resourceKey, observers);
        }

        String drawableUrl = getDrawableUrl(drawableResId);
        if (drawableUrl != null) {
            MailImageLoader imageLoader = ((MailApplication) mDataManager.getApplicationContext()).getImageLoader();

            ImageParameters imageParameters = new ImageParameters(drawableUrl);
            BitmapDrawable drawable = imageLoader.getMemoryCache().get(imageParameters.getId());
            if (drawable == null) {
                executeLoadImageCommand(mDataManager.getApplicationContext(), drawableUrl, getKeyByResId(drawableResId));
            } else {
                observer.onFinishLoading(drawable);
            }
        }
    }

    public void unregisterDrawableObserver(int drawableResId, DrawableLoadingObserver observer) {
        ResourceKey key = getKeyByResId(drawableResId);
        if (mDrawableObservers.containsKey(key)) {
            mDrawableObservers.get(key).remove(observer);
        }
    }

    public interface DrawableLoadingObserver {
        void onFinishLoading(BitmapDrawable drawable);
    }

    /**
     * The Callable builds the bitmap command and runs it through LoadImageAsyncTaskCmd. It is
     * handed to the builder together with ConnectionQuality.GOOD, and the builder decides whether
     * and when it runs.
     */
    private void executeLoadImageCommand(final Context context, final String pictureUrl, final ResourceKey key) {
        final Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                LoadBitmapCmd result = new LoadBitmapCmd(context, new LoadBitmapCmd.LoadBitmapParams(pictureUrl));
                new LoadImageAsyncTaskCmd(result, key).execute();
                return null;
            }
        };

        new AdLoadBuilder.Builder<Void>(context).whenQuality(ConnectionQuality.GOOD, callable).build().execute();
    }

    class LoadImageAsyncTaskCmd extends AsyncTaskCommand {

        private final ResourceKey mResourceKey;

        public LoadImageAsyncTaskCmd(CommandResult<?, ?> result, ResourceKey resourceKey) {
            super(result);
            mResourceKey = resourceKey;
        }

        @Override
        protected void onAsyncCommandCompleted() {
            // Only LoadBitmapCmd results are handled, and a null drawable notifies no one.
            CommandResult<?, ?> commandResult = getmCommand();

            if (commandResult instanceof LoadBitmapCmd) {
                LoadBitmapCmd.BitmapResult result = ((LoadBitmapCmd) commandResult).getResult();
                BitmapDrawable drawable = result.getDrawable();
                if (drawable != null && mDrawableObservers.containsKey(mResourceKey)) {
                    // Observers are read when loading completes, so one that unregistered while
                    // the load ran is not called.
                    for (DrawableLoadingObserver observer: mDrawableObservers.get(mResourceKey)) {
                        observer.onFinishLoading(drawable);
                    }
                }
            }
        }
    }

    /**
     * Equality comes from Pair, which compares name and configuration; ResourceConfiguration
     * overrides equals and hashCode so that keys built separately still match.
     */
    public static class ResourceKey extends Pair<String, ResourceKey.ResourceConfiguration> {

        public ResourceKey(String key, ResourceConfiguration resourceConfiguration) {
            super(key, resourceConfiguration);
        }

        public static class ResourceConfiguration {
            private final String mScreenSizeType;

            public ResourceConfiguration(String stringResourceFromMemcache) {
                mScreenSizeType = stringResourceFromMemcache;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof ResourceConfiguration)) {
                    return false;
                }
                ResourceConfiguration that = (ResourceConfiguration) o;
                return TextUtils.equals(this.mScreenSizeType, that.mScreenSizeType);
            }

            @Override
            public int hashCode() {
                // Dereferences the screen size type, so a key needs a non-null type to be hashed
                // into the observer map.
                return mScreenSizeType.hashCode();
            }
        }
    }
}
