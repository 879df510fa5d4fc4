/*
 * Wraps PackageManager queries as lazy BaseRequest objects. create takes the context's
 * PackageManager once, and every factory method returns a request that captures its arguments and
 * runs the query only when get() is called. Because BaseRequest.get() throws without a handler,
 * callers chain setErrorHandler or returnOnError first, for example
 * hasSystemFeature(f).returnOnError(false).get(). RuntimeExceptions from a query go to that
 * handler; the checked NameNotFoundException is handled inside the two methods that can raise it.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageRequests {


    public interface PackageRequestFactory {
        <T> Request<T> execute(Function<PackageManager, T> f);

        Request<ResolveInfo> resolveActivity(Intent intent, int flags);
        Request<ComponentName> resolveComponent(Intent intent);
        Request<PackageInfo> getPackageInfo(String packageName, int flags);
        Request<Boolean> hasPackage(String packageName, int flags);
        Request<Boolean> hasSystemFeature(String feature);
        Request<List<ResolveInfo>> queryActivities(Intent intent, int flags);
        Request<Intent> getLaunchIntent(String packageName);

    }

    public static PackageRequestFactory create(Context context) {
        // The Context itself is not kept, only its PackageManager.
        return new PackageRequestFactoryImpl(context.getPackageManager());
    }

    static class PackageRequestFactoryImpl implements PackageRequestFactory {

        private final PackageManager packageManager;

        /**
         * Private, so instances come from create.
         */
        private PackageRequestFactoryImpl(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        @Override
        public <T> Request<T> execute(final Function<PackageManager, T> f) {
            // Runs any caller-supplied function on the package manager, for queries with no
            // dedicated method.
            return new BaseRequest<T, PackageManager>(packageManager) {

                @Override
                public T compute(PackageManager packageManager) {
                    return f.call(packageManager);
                }
            };
        }

        @Override
        public Request<PackageInfo> getPackageInfo(final String packageName, final int flags) {
            return new BaseRequest<PackageInfo, PackageManager>(packageManager) {
                @Override
                public PackageInfo compute(PackageManager packageManager) {
                    PackageInfo info;
                    try {
                        info = packageManager.getPackageInfo(packageName, flags);
                    } catch (PackageManager.NameNotFoundException e) {
                        // NameNotFoundException is checked, so BaseRequest.get() would not catch
                        // it; handleError sends it to the caller's handler, whose value becomes
                        // the result, for example null from returnOnError(null).
                        info = handleError(e);
                    }
                    return info;
                }
            };
        }

        @Override
        public Request<Boolean> hasPackage(final String packageName, final int flags) {
            return new BaseRequest<Boolean, PackageManager>(packageManager) {
                @Override
                public Boolean compute(PackageManager packageManager) {
                    boolean hasPackage;
                    try {
                        // A missing package gives false here instead of reaching the error
                        // handler; the handler is still required by get() and still receives
                        // runtime failures.
                        hasPackage = packageManager.getPackageInfo(packageName, flags) != null;
                    } catch (PackageManager.NameNotFoundException e) {
                        hasPackage = false;
                    }
                    return hasPackage;
                }
            };
        }

        @Override
        public Request<Boolean> hasSystemFeature(final String feature) {
            return new BaseRequest<Boolean, PackageManager>(packageManager) {
                @Override
                public Boolean compute(PackageManager packageManager) {
                    return packageManager.hasSystemFeature(feature);
                }
            };
        }

        @Override
        public Request<ResolveInfo> resolveActivity(final Intent intent, final int flags) {
            return new BaseRequest<ResolveInfo, PackageManager>(packageManager) {
                @Override
                public ResolveInfo compute(PackageManager packageManager) {
                    // Null when no activity matches; only thrown runtime exceptions reach the
                    // handler.
                    return packageManager.resolveActivity(intent, flags);
                }
            };
        }

        @Override
        public Request<ComponentName> resolveComponent(final Intent intent) {
            return new BaseRequest<ComponentName, PackageManager>(packageManager) {
                @Override
                public ComponentName compute(PackageManager packageManager) {
                    // Intent.resolveActivity returns null when no activity handles the intent, and
                    // that null is the result rather than an error.
                    return intent.resolveActivity(packageManager);
                }
            };
        }




        @Override
        public Request<Intent> getLaunchIntent(final String packageName) {
            return new BaseRequest<Intent, PackageManager>(packageManager) {
                @Override
                public Intent compute(PackageManager packageManager) {
                    // Null when the package has no launchable activity or is not installed; the
                    // handler is not consulted for that case.
                    return packageManager.getLaunchIntentForPackage(packageName);
                }
            };
        }

        @Override
        public Request<List<ResolveInfo>> queryActivities(final Intent intent, final int flags) {
            return new BaseRequest<List<ResolveInfo>, PackageManager>(packageManager) {
                @Override
                public List<ResolveInfo> compute(PackageManager packageManager) {
                    // An empty list, not an error, when nothing matches.
                    return packageManager.queryIntentActivities(intent, flags);
                }
            };
        }


    }
}
