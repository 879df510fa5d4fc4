/*
 * Command that reads the device and advertising identifiers from the context passed as params and
 * stores both through Distributors setters.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.Distributors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GetAppsFlyerParamsCommand", logLevel = Level.D)
public class GetAppsFlyerParamsCommand extends CommandResult<Context, AppsFlyerParams> {

    @Override
    protected AppsFlyerParams onExecute() {
        return collectParams();
    }

    public GetAppsFlyerParamsCommand(Context context) {
        super(context);
    }

    /**
     * The identifiers go only to Distributors; the returned AppsFlyerParams carries no data.
     */
    protected AppsFlyerParams collectParams() {
        String meIdDevice = Distributors.getMeIdDevice(getParams());
        String googleAdId = Distributors.getGoogleAdId(getParams());

        Distributors.setMeIdDevice(meIdDevice);
        Distributors.setGoogleAdId(googleAdId);

        return new AppsFlyerParams();
    }
}
