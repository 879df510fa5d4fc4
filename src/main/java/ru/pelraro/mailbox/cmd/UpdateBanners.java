/*
 * Saves a banners advertising result with ORMLite, recreating its settings, statistics and banners
 * from the request params returned by getParams. The saveNewContent and saveExistingContent
 * overrides cast to BannersContent and run the same sequence: settings, the base save, statistics,
 * then a banner merge. New content gets a fresh settings row and fresh statistics. Existing
 * content overwrites its own settings row, deletes its old statistics and rebuilds them. Banners
 * go through a ContentMerger whose delegate, when removing, deletes every stored banner of the
 * content with its providers and statistics, and when adding, copies each requested banner with
 * its statistics and providers.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateBanners")
public class UpdateBanners extends UpdatePubNativeResultCommand {

	public UpdateBanners(Context context, BannersContent params) {
		super(context, params);
	}

	@Override
	protected AdvertisingContent createContent() {
		return createBannersContent();
	}

	protected BannersContent createBannersContent() {
		return new BannersContent();
	}

	@Override
	protected void saveNewContent(Dao dao, AdvertisingContent content) throws SQLException {
		// The cast relies on the content coming from createContent; any other AdvertisingContent
		// type throws ClassCastException.
		saveBannersContent(dao, (BannersContent) content);
	}

	@Override
	protected void saveExistingContent(Dao dao, AdvertisingContent oldContent, AdvertisingContent newContent) throws SQLException {
		updateBannersContent(dao, (BannersContent) oldContent, (BannersContent) newContent);
	}

	protected void saveBannersContent(Dao<BannersContent, Long> dao, BannersContent content) throws SQLException {
		// Settings are created and attached before the base save; statistics and banners follow
		// it, so the content they link to has already gone through super.saveNewContent.
		saveSettings(content);
		super.saveNewContent(dao, content);
		saveStatistics(content);
		mergeBanners(content, getDao(AdvertisingBanner.class), dao);
	}

	private void saveSettings(BannersContent content) throws SQLException {
		AdvertisingSettingsImpl targetSettings;
		targetSettings = new AdvertisingSettingsImpl();
		content.setAdvertisingSettings(targetSettings);
		// Settings are taken from the request params, not from the content argument, which has
		// only just been created.
		applySettings(content, targetSettings, ((BannersContent) getParams()).getSettings());
	}

	private void applySettings(BannersContent content, AdvertisingSettingsImpl targetSettings, AdvertisingSettingsImpl paramsSettings) throws SQLException {
		targetSettings.setBannersContent(content);
		targetSettings.mapFrom(paramsSettings, targetSettings);
		// createOrUpdate inserts the row or updates it by id, so this serves both new settings and
		// the reused settings of existing content.
		getDao(AdvertisingSettingsImpl.class).createOrUpdate(targetSettings);
	}

	private void saveStatistics(BannersContent content) throws SQLException {
		// Each request statistic is copied into a new AdsStatistic, so the param objects are never
		// persisted themselves; an empty param list leaves the content with an empty collection.
		Collection<AdsStatistic> statistics = new ArrayList<>(((BannersContent) getParams()).getStatistics().size());
		for(AdsStatistic requestStatistic : ((BannersContent) getParams()).getStatistics()) {
			AdsStatistic s = new AdsStatistic();
			statistics.add(s);
			applyStatistic(content, requestStatistic, s);
		}
		content.setStatistics(statistics);
	}

	private void applyStatistic(BannersContent content, AdsStatistic requestStatistic, AdsStatistic s) throws SQLException {
		s.setBannersContent(content);
		s.mapFrom(requestStatistic, s);
		getDao(AdsStatistic.class).createOrUpdate(s);
	}

	private boolean mergeBanners(BannersContent content, Dao<AdvertisingBanner, Integer> bannersDao, Dao<BannersContent, Long> contentDao) {
		ContentMerger<AdvertisingBanner> merger = createBannerMerger(content, bannersDao, contentDao);
		// The merger works on a copy of the requested banners, so changes it makes to the list do
		// not reach the params collection.
		return merger.merge(new ArrayList<>(((BannersContent) getParams()).getBanners()));
	}

	protected ContentMerger<AdvertisingBanner> createBannerMerger(BannersContent content, Dao<AdvertisingBanner, Integer> bannersDao, Dao<BannersContent, Long> contentDao) {
		Dao<AdsStatistic, Integer> statisticDao = getDao(AdsStatistic.class);
		Dao<AdsProvider, Integer> adsProviderDao = getDao(AdsProvider.class);
		// The delegate also gets the statistic and provider DAOs so it can create and delete
		// banner children as well as banners.
		ContentMerger.ContentMergerDelegate<AdvertisingBanner> delegate = new BannerMergerDelegate(content, contentDao, bannersDao, statisticDao, adsProviderDao);
		return new BannerContentMerger(delegate);
	}

	protected void updateBannersContent(Dao<BannersContent, Long> dao, BannersContent oldContent, BannersContent newContent) throws SQLException {
		// Reuses the stored settings object of oldContent and copies the new settings into it, so
		// the existing row is updated instead of a second one being created.
		applySettings(oldContent, oldContent.getSettings(), newContent.getSettings());
		super.saveExistingContent(dao, oldContent, newContent);
		Collection<AdsStatistic> statistics = oldContent.getStatistics();
		// Old statistics are deleted before saveStatistics rebuilds them from the params, so
		// repeated updates do not accumulate rows.
		getDao(AdsStatistic.class).delete(statistics);
		saveStatistics(oldContent);
		mergeBanners(oldContent, getDao(AdvertisingBanner.class), dao);
	}

	/**
	 * Merge delegate that persists banners for one BannersContent, carrying their statistics and
	 * providers along.
	 */
	static class BannerMergerDelegate extends DbMergerDelegate<AdvertisingBanner, Integer> {
		private final Dao<BannersContent, Long> bannersDao;
		private final Dao<AdsStatistic, Integer> statisticDao;
		private final BannersContent content;
		private Dao<AdsProvider, Integer> providerDao;

		public BannerMergerDelegate(BannersContent content, Dao<BannersContent, Long> bannersDao, Dao<AdvertisingBanner, Integer> dao, Dao<AdsStatistic, Integer> statisticDao, Dao<AdsProvider, Integer> adsProviderDao) {
			super(dao);
			this.bannersDao = bannersDao;
			this.statisticDao = statisticDao;
			this.content = content;
			this.providerDao = adsProviderDao;
		}

		@Override
		public PreparedQuery<AdvertisingBanner> prepareCorrespondingRangeQuery(QueryBuilder<AdvertisingBanner, Integer> qb, AdvertisingBanner top, AdvertisingBanner bottom, List<AdvertisingBanner> allItems) throws SQLException {
			// Ignores top, bottom and allItems; the range is always every stored banner of this
			// content, in ascending id order.
			return qb.orderBy("id", true).where()
					.eq("content", content)
					.prepare();
		}

		@Override
		public boolean hasElement(AdvertisingBanner advertisingBanner) {
			return hasBanner(advertisingBanner);
		}

		public boolean hasBanner(AdvertisingBanner advertisingBanner) {
			// Reports every incoming banner as already present.
			return true;
		}

		@Override
		public void onElementChanged(AdvertisingBanner advertisingBanner, AdvertisingBanner storedElement, int indexFromTop) {
			onBannerChanged(advertisingBanner, storedElement, indexFromTop);
		}

		public void onBannerChanged(AdvertisingBanner advertisingBanner, AdvertisingBanner storedElement, int indexFromTop) {
			super.onElementChanged(advertisingBanner, storedElement, indexFromTop);
		}

		@Override
		public void mapFrom(AdvertisingBanner advertisingBanner, AdvertisingBanner storedElement) {
			mapBanner(advertisingBanner, storedElement);
		}

		public void mapBanner(AdvertisingBanner advertisingBanner, AdvertisingBanner storedElement) {
			storedElement.mapFrom(advertisingBanner, storedElement);
		}

		@Override
		public int removeTop(AdvertisingBanner divideEl) {
			// Removal from the top ignores the divide element and clears all banners of the
			// content.
			return deleteBanners(divideEl);
		}

		public int deleteBanners(AdvertisingBanner except) {
			int deleted = 0;
			try {
				// Gathers each banner's providers, its own statistics and each provider's
				// statistics, then deletes statistics, providers and banners in that order, so
				// child rows go before the rows they point to.
				List<AdvertisingBanner> adsBanners = getDao().queryBuilder().orderBy("id", true).where().eq("content", content).query();
				List<AdsStatistic> statistic = new ArrayList<>();
				List<AdsProvider> providers = new ArrayList<>();
				for (AdvertisingBanner adsBanner : adsBanners) {
					providers.addAll(adsBanner.getAdsProviders());
					statistic.addAll(adsBanner.getStatistics());
					for (AdsProvider adsProvider : adsBanner.getAdsProviders()) {
						statistic.addAll(adsProvider.getStatistic());
					}
				}
				statisticDao.delete(statistic);
				providerDao.delete(providers);
				deleted = getDao().delete(adsBanners);
				// Reloads the content from the database so its banner collection drops the deleted
				// rows.
				bannersDao.refresh(this.content);
			} catch (SQLException e) {
				// A database failure is reported as zero banners removed.
				deleted = 0;
			}
			// mRemoved is inherited from DbMergerDelegate and accumulates across calls.
			mRemoved += deleted;
			return deleted;
		}

		@Override
		public int removeBottom(AdvertisingBanner divideEl) {
			return noBottomRemoval(divideEl);
		}

		public int noBottomRemoval(AdvertisingBanner divideEl) {
			//do not need bottom removal
			return 0;
		}

		@Override
		public void onElementAdded(AdvertisingBanner advertisingBanner, int index) {
			addBanner(advertisingBanner, index);
		}

		/**
		 * Copies the banner, links it to the content, adds it to the content's collection and
		 * saves it, and only then saves its statistics and providers, which are linked to the
		 * saved banner; failures here are thrown as IllegalStateException.
		 */
		public void addBanner(AdvertisingBanner advertisingBanner, int index) {
			try {
				AdvertisingBanner banner = new AdvertisingBanner();
				banner.mapFrom(advertisingBanner, banner);
				Collection<AdvertisingBanner> banners = content.getBanners();
				banner.setBannersContent(content);
				banners.add(banner);
				getDao().createOrUpdate(banner);
				addStatistics(banner, advertisingBanner.getStatistics());
				addAdsProviders(banner, advertisingBanner.getAdsProviders());
				++mAdded;
			} catch (SQLException e) {
				throw new IllegalStateException("Can't update element", e);
			}
		}

		private void addStatistics(AdvertisingBanner banner, Collection<AdsStatistic> statistics) throws SQLException {
			Collection<AdsStatistic> c = new ArrayList<>();
			for(AdsStatistic s : statistics) {
				AdsStatistic b = copyStatistic(s);
				b.setBanner(banner);
				c.add(b);
				statisticDao.createOrUpdate(b);
			}
			banner.setStatistics(c);
		}

		/**
		 * Each provider is copied, linked to the banner and saved before its own statistics are
		 * copied and linked to it; the banner's provider collection is replaced with the new
		 * copies.
		 */
		private void addAdsProviders(AdvertisingBanner banner, Collection<AdsProvider> adsProviders) throws SQLException {
			Collection<AdsProvider> c = new ArrayList<>();
			for(AdsProvider ap : adsProviders) {
				AdsProvider adsProvider = new AdsProvider();
				adsProvider.mapFrom(ap, adsProvider);
				adsProvider.setBanner(banner);
				providerDao.createOrUpdate(adsProvider);
				c.add(adsProvider);
				Collection<AdsStatistic> cs = new ArrayList<>();
				for(AdsStatistic s : ap.getStatistic()) {
					AdsStatistic b = copyStatistic(s);
					b.setAdsProvider(adsProvider);
					cs.add(b);
					statisticDao.createOrUpdate(b);
				}
				adsProvider.setStatistic(cs);
			}
			banner.setAdsProviders(c);
		}

		@NonNull
		private AdsStatistic copyStatistic(AdsStatistic s) {
			AdsStatistic b = new AdsStatistic();
			b.mapFrom(s, b);
			return b;
		}
	}

	static class BannerContentMerger extends ContentMerger<AdvertisingBanner> {

		public BannerContentMerger(ContentMergerDelegate<AdvertisingBanner> delegate) {
			super(true, true, delegate);
		}
	}
}
