/*
 * Selects interstitial ad content through the shared ads select command, which does all the work.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Interstitial;

public class SelectInterstitial extends SelectAdsContentCommand<Interstitial> {

    public SelectInterstitial(Context context, Params params) {
        super(context, params);
    }

    /**
     * Fixes the ad type to INTERSTITIAL for the given location, and builds a SelectInterstitial
     * from itself when asked for its command.
     */
    public static class Params extends SelectAdsContentCommand.Params<Interstitial> {

        public Params(Advertising.Location location) {
            super(Advertising.Type.INTERSTITIAL, location);
        }

        @Override
        public SelectAdsContentCommand<Interstitial> createSelectCmd(Context context) {
            return new SelectInterstitial(context, this);
        }
    }
}
