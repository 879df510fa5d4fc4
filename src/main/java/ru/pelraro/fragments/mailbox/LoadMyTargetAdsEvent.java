/*
 * Loads ad banners for a fragment that can accept them. access hands this event to
 * MyTargetAdsManager through the application context, and when the command finishes the banner
 * list is passed to the fragment's onMailsLoaded.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

import unnamed.AbstractAccessFragment;
import unnamed.BannerSection;
import unnamed.CommandResult;
import unnamed.MailsLoadedCallback;
import unnamed.MyTargetAdsManager;

public class LoadMyTargetAdsEvent<T extends AbstractAccessFragment & MailsLoadedCallback> extends FragmentAccessEvent<T> {


    public LoadMyTargetAdsEvent(T accessibilityFragment) {
        super(accessibilityFragment);
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        MyTargetAdsManager.from(getAppContextOrThrow()).loadBanners(this);
    }

    @Override
    public void onCommandComplete(CommandResult result) {
        T fragment = getFragment();
        // Delivery is skipped when the fragment is gone or the result is null. The cast assumes
        // the result is a list of BannerSection, and super runs in every case.
        if (fragment != null && result.getResult() != null) {
            fragment.onMailsLoaded((List<BannerSection>) result.getResult());
        }
        super.onCommandComplete(result);
    }
}
