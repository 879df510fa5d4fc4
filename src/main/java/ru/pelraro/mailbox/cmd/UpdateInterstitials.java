/*
 * Saves an interstitial advertising result with ORMLite, rebuilding its statistics and providers
 * from the request params returned by getParams. A new interstitial goes through the base save,
 * then gets its statistics, then its providers, each provider saved before its own statistics. An
 * existing one goes through the base save, then has all its old statistics, including those under
 * its providers, and its providers deleted, and both are rebuilt from the params.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.Interstitial;

public class UpdateInterstitials extends UpdatePubNativeResultCommand {

	public UpdateInterstitials(Context context, @NonNull Interstitial result) {
		super(context, result);
	}

	@Override
	protected AdvertisingContent createContent() {
		return createInterstitial();
	}

	protected Interstitial createInterstitial() {
		return new Interstitial();
	}

	@Override
	protected void saveNewContent(Dao dao, AdvertisingContent content) throws SQLException {
		saveInterstitial(dao, (Interstitial) content);
	}

	@Override
	protected void saveExistingContent(Dao dao, AdvertisingContent oldContent, AdvertisingContent newContent) throws SQLException {
		updateInterstitial(dao, (Interstitial) oldContent, (Interstitial) newContent);
	}

	protected void saveInterstitial(Dao<Interstitial, Long> dao, Interstitial interstitial) throws SQLException {
		super.saveNewContent(dao, interstitial);
		saveStatistics(interstitial);
		saveProviders(interstitial);
	}

	private void saveProviders(Interstitial interstitial) throws SQLException {
		// Every provider is copied fresh and saved before its statistics so they can link to it;
		// the interstitial's provider collection is replaced at the end.
		Collection<AdsProvider> providers = new ArrayList<>(((Interstitial) getParams()).getProviders().size());
		for(AdsProvider requestProvider : ((Interstitial) getParams()).getProviders()) {
			AdsProvider provider = new AdsProvider();
			provider.mapFrom(requestProvider, provider);
			provider.setInterstitial(interstitial);
			providers.add(provider);
			getDao(AdsProvider.class).createOrUpdate(provider);
			Collection<AdsStatistic> statistics = new ArrayList<>();
			for(AdsStatistic requestStatistic : requestProvider.getStatistic()) {
				AdsStatistic s = new AdsStatistic();
				s.mapFrom(requestStatistic, s);
				s.setAdsProvider(provider);
				statistics.add(s);
				getDao(AdsStatistic.class).createOrUpdate(s);
			}
			provider.setStatistic(statistics);
		}
		interstitial.setProviders(providers);
	}

	private void saveStatistics(Interstitial interstitial) throws SQLException {
		Collection<AdsStatistic> statistics = new ArrayList<>(((Interstitial) getParams()).getStatistics().size());
		for(AdsStatistic requestStatistic : ((Interstitial) getParams()).getStatistics()) {
			AdsStatistic s = new AdsStatistic();
			statistics.add(s);
			saveStatistic(interstitial, requestStatistic, s);
		}
		interstitial.setStatistics(statistics);
	}

	private void saveStatistic(Interstitial interstitial, AdsStatistic requestStatistic, AdsStatistic s) throws SQLException {
		s.setInterstitial(interstitial);
		s.mapFrom(requestStatistic, s);
		getDao(AdsStatistic.class).createOrUpdate(s);
	}

	protected void updateInterstitial(Dao<Interstitial, Long> dao, Interstitial oldContent, Interstitial newContent) throws SQLException {
		super.saveExistingContent(dao, oldContent, newContent);
		// Statistics of the interstitial and of each of its providers are gathered into one list
		// and deleted before the providers themselves.
		List<AdsStatistic> statisticsAtProviders = new ArrayList<>();
		List<AdsProvider> adsProvidersToRemove = new ArrayList<>();
		statisticsAtProviders.addAll(oldContent.getStatistics());
		adsProvidersToRemove.addAll(oldContent.getProviders());
		for(AdsProvider provider : oldContent.getProviders()) {
			statisticsAtProviders.addAll(provider.getStatistic());
		}
		getDao(AdsStatistic.class).delete(statisticsAtProviders);
		getDao(AdsProvider.class).delete(adsProvidersToRemove);
		// The rebuild is attached to oldContent and copies from the request params, not from
		// newContent.
		saveStatistics(oldContent);
		saveProviders(oldContent);
	}

}
