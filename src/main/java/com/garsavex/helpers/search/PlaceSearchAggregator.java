/*
 * Fans one search out to each provider passed at construction, in that order, handing all of them
 * the same listener, so every provider reports its own results separately and nothing is merged
 * here. The runtime class of each provider is also recorded for callers.
 */
package com.garsavex.helpers.search;

import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlaceSearchAggregator implements PlaceSearchProvider {
	private final List<PlaceSearchProvider> providers = new ArrayList<>();
	/**
	 * Runs parallel to providers: one entry per provider in the same order, duplicates kept.
	 */
	private final List<Class<? extends PlaceSearchProvider>> providerTypes = new ArrayList<>();

	public PlaceSearchAggregator(PlaceSearchProvider... providers) {
		this.providers.addAll(Arrays.asList(providers));
		for(PlaceSearchProvider placeSearchProvider : providers) {
			providerTypes.add(placeSearchProvider.getClass());
		}
	}

	@Override
	public void search(String query, List<PlaceSearchResultType> types, PlaceSearchListener callback) {
		for(PlaceSearchProvider placeSearchProvider : providers) {
			TwLog.i(getClass(), "Starting place search with provider '" + placeSearchProvider.getClass().getSimpleName() + "' for term '" + query + "'.");
			// Providers are started one after another on the caller's thread.
			placeSearchProvider.search(query, types, callback);
		}
	}

	public List<Class<? extends PlaceSearchProvider>> getProviderTypes() {
		return providerTypes;
	}
}
