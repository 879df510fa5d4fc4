/*
 * Ties the Flurry network to the shared no-fill interstitial. All behavior is inherited from
 * NoFillInterstitial, and the constructor only passes on the context, ad config, listener and the
 * network label "FLURRY".
 */
package unnamed;

import android.support.v4.app.FragmentActivity;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;

/**
 * Flurry's full-screen ad; the network's full-screen ad is not part of this build.
 */
@ru.pelraro.util.log.LogConfig(logLevel = Level.D, logTag = "FlurryInterstitial")
public class FlurryInterstitialAd extends NoFillInterstitial {

    public FlurryInterstitialAd(@NotNull FragmentActivity context, @NotNull Interstitial interstitial, RefreshRequestListener listener) {
        super(context, interstitial, listener, "FLURRY");
    }
}
