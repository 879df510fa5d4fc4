/*
 * Loads appwall ad banners through the ad SDK and groups them into a banner section for display.
 * One NativeAppwallAd is current per manager, created with a slot id from preferences and custom
 * targeting params; loadBanners submits a command to the data manager that blocks until the ad
 * reports a load or no ad, then builds the section. refreshAds swaps in a new ad, loads it with
 * cache period zero and restores the one-hour period when the load completes. Clicks and
 * impressions go to whichever ad is current.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.my.target.ads.CustomParams;
import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import ru.pelraro.Distributors;
import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "MyTargetAdsManager", logLevel = Level.D)
public class MyTargetAdsManager implements AdsManager2
{
	private final Context context;
	private final CommonDataManager dataManager;
	private NativeAppwallAd appwallAd;

	/**
	 * Returns the instance registered with the app's Locator, not a new manager.
	 */
	public static AdsManager2 from(Context context) {
		return Locator.from(context.getApplicationContext()).locate(AdsManager2.class);
	}

	public MyTargetAdsManager(Context context)
	{
		// Keeps the application context so the manager does not hold on to a shorter-lived one.
		this.context = context.getApplicationContext();
		this.dataManager = CommonDataManager.from(context);
		this.appwallAd = createAd();
		this.appwallAd.setCachePeriod(CACHE_PERIOD);
	}

	private NativeAppwallAd createAd() {
		// The slot string must parse as an int; otherwise Integer.parseInt throws
		// NumberFormatException and construction fails.
		NativeAppwallAd ad = new NativeAppwallAd(Integer.parseInt(getAdSlot()), context);
		applyCustomParams(ad.getCustomParams());
		return ad;
	}

	private static final long CACHE_PERIOD = DateUtils.HOUR_IN_MILLIS;

	@Override
	public void refreshAds()
	{
		appwallAd = createAd();
		// Cache period is zero only for this load; the callback restores the hour on whichever ad
		// is in the field when it completes.
		appwallAd.setCachePeriod(0L);
		loadBanners(new CommandCompleteCallback()
		{
			@Override
			public void onCommandComplete(CommandResult cmd)
			{
				appwallAd.setCachePeriod(CACHE_PERIOD);
			}
		});
	}

	@Override
	public void loadBanners(CommandCompleteCallback callback)
	{
		// The group takes each sub-command's result as its own, so with its single command the
		// callback sees the banner section list.
		CommandGroup cmd = new CommandGroup()
		{
			@Nullable
			@Override
			protected <T> T onExecuteCommand(CommandResult<?, T> command)
			{
				T result = super.onExecuteCommand(command);
				setResult(result);
				return result;
			}
		};
		cmd.addCommand(new AppwallLoadCommand(context, appwallAd));
		dataManager.submitRequest(cmd, callback);
	}

	private void applyCustomParams(CustomParams customParams)
	{
		customParams.setEmails(getAccountEmails());

		String campaignId = getCampaignId();
		// The campaign param is added only when an id is non-empty.
		if (!TextUtils.isEmpty(campaignId))
		{
			customParams.setCustomParam("install_compaign_id", campaignId);
		}
	}

	private static String getCampaignId()
	{
		return Distributors.getInstallCampaignId();
	}

	private String[] getAccountEmails()
	{
		// Every account of this type is sent, so the email array may be empty.
		Account[] accounts = Authenticator.from(context).getAccountsByType("tormail.pelraro.ru");
		String[] emails = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			emails[i] = accounts[i].name;
		}
		return emails;
	}

	private String getAdSlot() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("adman_slot_key", context.getString(R.string.adman_default_slot));

	}

	@Override
	public void onBannerClick(NativeAppwallBanner banner)
	{
		appwallAd.handleBannerClick(banner);
	}

	@Override
	public void onBannerShown(NativeAppwallBanner banner)
	{
		appwallAd.handleBannerShow(banner);
	}

	static class AppwallLoadCommand extends Command<Void, List<BannerSection>>
	{
		private final Context context;
		private NativeAppwallAd ad;

		AppwallLoadCommand(Context context, NativeAppwallAd ad)
		{
			super(null);
			this.context = context;
			this.ad = ad;
		}

		@Override
		protected List<BannerSection> onExecute()
		{
			return loadBanners();
		}

		protected List<BannerSection> loadBanners()
		{
			List<BannerSection> sectionList = new ArrayList<>();

			// The latch makes this command wait on its own thread for the SDK's asynchronous
			// result; onLoad and onNoAd each release it.
			CountDownLatch latch = new CountDownLatch(1);
			ad.setListener(new AppwallLoadListener(latch));
			ad.load();
			try
			{
				latch.await();
			} catch (InterruptedException e)
			{
				// no-op
			}
			// No banners gives an empty list rather than an empty section.
			if (ad.getBanners().size() != 0)
			{
				BannerSection section = new BannerSection();
				section.setTitle(context.getResources().getString(R.string.adman_wall_section));
				for (NativeAppwallBanner banner: ad.getBanners())
				{
					// One banner that requires highlight expands the whole section; sub-items go
					// to the extra list, the others to the main list.
					if (banner.isRequireCategoryHighlight())
						section.setExpanded(true);
					if (banner.isSubItem())
						section.addExtraBanner(banner);
					else
						section.addBanner(banner);
				}
				sectionList.add(section);
			}
			return sectionList;
		}

		static class AppwallLoadListener implements NativeAppwallAd.AppwallAdListener
		{
			private final CountDownLatch latch;


			AppwallLoadListener(CountDownLatch latch)
			{
				this.latch = latch;
			}

			@Override
			public void onLoad(NativeAppwallAd nativeAppwallAd)
			{
				latch.countDown();
			}

			@Override
			public void onNoAd(String s, NativeAppwallAd nativeAppwallAd)
			{
				latch.countDown();
			}

			@Override
			public void onClick(NativeAppwallBanner banner, NativeAppwallAd appwallAd)
			{
				/*no op*/
			}

			@Override
			public void onDismissDialog(NativeAppwallAd nativeAppwallAd)
			{
				/*no op*/
			}
		}
	}
}
