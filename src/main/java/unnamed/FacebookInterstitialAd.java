package unnamed;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;

/**
 * Facebook's full-screen ad; the network's full-screen ad is not part of this build.
 */
@ru.pelraro.util.log.LogConfig(logLevel = Level.D, logTag = "FacebookInterstitial")
public class FacebookInterstitialAd extends NoFillInterstitial {

    public FacebookInterstitialAd(@NotNull Context context, @NotNull Interstitial interstitial, RefreshRequestListener listener) {
        super(context, interstitial, listener, "FACEBOOK");
    }
}
