package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import ru.pelraro.mailbox.content.Plate;

/**
 * Looks the Facebook app up in the package manager.
 */
public class FacebookAccountProviderImpl implements FacebookAccountProvider {

    private final Context mContext;

    public FacebookAccountProviderImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean isEnabled() {
        ApplicationInfo info = getApplicationInfo();
        return info != null && info.enabled;
    }

    @Override
    public boolean isFacebookInstalled() {
        return getApplicationInfo() != null;
    }

    private ApplicationInfo getApplicationInfo() {
        try {
            return mContext.getPackageManager().getApplicationInfo(Plate.SocialShareType.FB.getPkg(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
