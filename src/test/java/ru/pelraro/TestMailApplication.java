/*
 * Registers each of the app's declared database providers with Robolectric's content resolver
 * under every authority it names, points the mail API at an unused local port, and then runs
 * MailApplication's own start. The providers and preferences come before super.onCreate so that
 * the parent's start already finds this app's databases and the port-1 host.
 */
package ru.pelraro;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowContentResolver;

import ru.pelraro.mailbox.cmd.server.MailApiInterfaceProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * The app as the tests run it (Robolectric takes "Test" and the application's name from the test
 * sources): MailApplication itself, once its own database providers are registered for it.
 * Robolectric keeps the providers in one static registry for a whole test class, and a thread of
 * the previous test's app that asks for a provider between two tests has the previous app's
 * provider registered again, which this app would then open: the previous test's database (seen:
 * a fresh start found the last test's accounts, and the launcher opened the main screen).
 * Its API host is this machine's port 1, where nothing listens, so the configuration sync that
 * the start enqueues fails at once and asks no outside host; a test that uses the API stand-in
 * points the host at it once that sync has ended (JobTestSupport.useApiServer).
 */
public class TestMailApplication extends MailApplication {

    @Override
    public void onCreate() {
        try {
            // GET_META_DATA also loads each provider's meta-data, so the ProviderInfo later passed
            // to attachInfo carries it.
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers) {
                Class<?> type = Class.forName(info.name);
                // Providers that are not OrmContentProviders are skipped and left to Robolectric's
                // own handling.
                if (!OrmContentProvider.class.isAssignableFrom(type)) {
                    continue;
                }
                ContentProvider provider = (ContentProvider) type.newInstance();
                // attachInfo binds the provider to this app's context and runs the provider's
                // onCreate.
                provider.attachInfo(this, info);
                // An authority attribute may list several names separated by semicolons; "a;b"
                // registers the same instance under both.
                for (String authority : info.authority.split(";")) {
                    ShadowContentResolver.registerProviderInternal(authority, provider);
                }
            }
        } catch (Exception e) {
            // A missing class or a failing constructor stops the app's start instead of letting it
            // run without its databases.
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, so both values are stored before super.onCreate reads them.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("ru.pelraro.preference_scheme_" + MailApiInterfaceProvider.HOST_NAME, "http")
                .putString("ru.pelraro.preference_host_" + MailApiInterfaceProvider.HOST_NAME, "127.0.0.1:1").commit();
        super.onCreate();
    }
}
