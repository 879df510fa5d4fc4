/*
 * Gathers what a slot's configuration request needs: the slot id given to the constructor, the
 * installed app's version name and the device language, combined into one RbParams when the
 * command runs.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

import ru.pelraro.mailbox.cmd.server.RbParams;

/**
 * Puts together what the configuration bundle of a slot is asked for with.
 */
public class LoadRbParamsCommand extends CommandResult<String, RbParams> {

    private final Context mContext;

    public LoadRbParamsCommand(Context context, String slotId) {
        super(slotId);
        // The application context is kept, so the command holds no shorter-lived context such as
        // an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected RbParams onExecute() {
        // Stays empty when the package lookup fails or the version name is null, so RbParams never
        // gets a null version.
        String version = "";
        try {
            String name = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            version = name != null ? name : "";
        } catch (PackageManager.NameNotFoundException ignored) {
            // no version then
        }
        // getParams() is the slot id; the language is the lowercase code of the default locale,
        // for example "en".
        return new RbParams(getParams(), version, Locale.getDefault().getLanguage());
    }
}
