/*
 * Runs address searches through the map library's search manager and delivers filtered results to
 * the caller's listener through a callback. One manager is created per provider. Each search
 * installs a new SearchListener carrying that search's term, mode and caller listener. The mode is
 * ONLINE when online search is allowed and a network is connected, otherwise OFFLINE. If the
 * search cannot start, the caller is told at once with an empty list; otherwise the callback keeps
 * streets and house numbers that pass a country-code check and passes them on.
 */
package com.garsavex.helpers.search.zentatec;

import android.location.Location;
import android.text.TextUtils;

import com.zentatec.ngx.SKCategories;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.search.SKOnelineSearchSettings;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchManager;
import com.zentatec.ngx.search.SKSearchResult;
import com.zentatec.ngx.search.SKSearchResultParent;
import com.zentatec.ngx.search.SKSearchStatus;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.ReferenceLocationProvider;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.search.PlaceSearchListener;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.network.NetworkManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ZentatecPlaceSearchProvider implements PlaceSearchProvider {

	/**
	 * Asking for more results than are returned leaves room for results dropped by the type and
	 * country filters, which cap the kept list at 10.
	 */
	private static final int SEARCH_RESULTS_TO_REQUEST = 15;
	private static final int MAX_SEARCH_RESULTS_TO_RETURN = 10;

	private final SKSearchManager searchManager;
	private final String countryCode;
	private final boolean allowOnlineSearch;
	private final ReferenceLocationProvider referenceLocationProvider;

	public ZentatecPlaceSearchProvider(final String countryCode,
									   final ReferenceLocationProvider referenceLocationProvider,
									   final boolean allowOnlineSearch) {
		// A null code becomes empty after trimming, and an empty code turns off the country
		// filtering in the callback.
		this.countryCode = StringUtils.emptyIfNull(countryCode).trim();
		this.referenceLocationProvider = referenceLocationProvider;
		this.allowOnlineSearch = allowOnlineSearch;
		// The manager is given a listener with no caller listener. A callback reaching it finds
		// the weak reference empty, logs a warning and returns.
		this.searchManager = new SKSearchManager(new ZentatecPlaceSearchProvider.SearchListener(this, null, "", countryCode, null));
	}

	@Override
	public void search(final String term,
					   final List<PlaceSearchResultType> resultCategories,
					   final PlaceSearchListener listener) {

		// A null category list counts as not asking for ADDRESS. A request for POI alone does not
		// run this search.
		if (resultCategories == null || !resultCategories.contains(PlaceSearchResultType.ADDRESS)) {
			TwLog.i(getClass(), "PlaceSearchResultCategories do not include ADDRESS. Not performing search for term: " + term);
			listener.onPlaceSearchCompleted(
					new ArrayList<PlaceSearchResult>(0),
					term,
					this);
			return;
		}

		final SKSearchManager.SKSearchMode mode;
		if (this.allowOnlineSearch && NetworkManager.getInstance().isActiveNetworkConnected()) {
			mode = SKSearchManager.SKSearchMode.ONLINE;
		} else {
			mode = SKSearchManager.SKSearchMode.OFFLINE;
		}

		// The listener is swapped before the search starts, so the callback reports this search's
		// term and reaches this caller.
		this.searchManager.setSearchListener(new ZentatecPlaceSearchProvider.SearchListener(this, mode, term, countryCode, listener));
		final SKOnelineSearchSettings searchSettings = new SKOnelineSearchSettings(term, mode);

		final Location location = this.referenceLocationProvider.getReferenceLocation();
		final SKCoordinate referenceCoordinate = new SKCoordinate(
				location.getLatitude(),
				location.getLongitude());

		// The country code is set only for online searches and only when one was configured.
		if (mode == SKSearchManager.SKSearchMode.ONLINE && !this.countryCode.isEmpty()) {
			searchSettings.setCountryCode(this.countryCode);
		}

		searchSettings.setGpsCoordinates(referenceCoordinate);
		searchSettings.setOnlineGeocoder(SKOnelineSearchSettings.SKGeocoderType.MAP_SEARCH_OSM);
		searchSettings.setSearchResultsNumber(SEARCH_RESULTS_TO_REQUEST);

		TwLog.i(this.getClass(), "Starting search for term '" + term + "' in mode '" + mode + "'");
		// Any status other than no-error notifies the caller right away with an empty list. On
		// success the caller hears back only through SearchListener.
		final SKSearchStatus status = this.searchManager.onelineSearch(searchSettings);

		if (status != SKSearchStatus.SK_SEARCH_NO_ERROR) {

			final StringBuilder builder = new StringBuilder("Could not complete place search for term '");
			builder.append(term)
					.append("', with status: ")
					.append(status)
					.append(": ")
					.append(status.getValue());

			final String statusString = builder.toString();
			TwLog.i(this.getClass(), statusString);
			listener.onPlaceSearchCompleted(
					Collections.<PlaceSearchResult>emptyList(),
					term,
					this);
		}
	}

	/**
	 * Holds the context of one search. The caller's listener is held through a weak reference, so
	 * a pending search does not keep the caller reachable.
	 */
	private static final class SearchListener implements SKSearchListener {
		private final ZentatecPlaceSearchProvider provider;
		private final SKSearchManager.SKSearchMode searchMode;
		private final AtomicInteger callCount;
		private final WeakReference<PlaceSearchListener> listener;
		private final String searchTerm;
		private final String countryCode;

		private SearchListener(final ZentatecPlaceSearchProvider provider,
							   final SKSearchManager.SKSearchMode searchMode,
							   final String searchTerm,
							   final String countryCode,
							   final PlaceSearchListener listener) {
			this.callCount = new AtomicInteger(0);
			this.provider = provider;
			this.searchMode = searchMode;
			this.searchTerm = searchTerm;
			this.countryCode = countryCode;
			this.listener = new WeakReference<>(listener);
		}

		@Override
		public void onReceivedSearchResults(final List<SKSearchResult> skSearchResults, final boolean active) {

			//In hybrid mode, only the second callback is handled
			if (this.searchMode == SKSearchManager.SKSearchMode.HYBRID && this.callCount.incrementAndGet() < 2) {
				return;
			}

			final List<PlaceSearchResult> searchResults = new ArrayList<>();
			int numResults = 0;

			for (final SKSearchResult result : skSearchResults) {

				// Checked before each result is examined, so looping stops once 10 results are
				// kept, even if more would pass.
				if (numResults == MAX_SEARCH_RESULTS_TO_RETURN) {
					break;
				}

				final SKSearchResult.SKSearchResultType resultType = result.getType();

				//Only streets and house numbers are kept
				if (resultType == SKSearchResult.SKSearchResultType.STREET ||
						(resultType == SKSearchResult.SKSearchResultType.POI &&
								result.getCategory() == SKCategories.SKPOICategory.SKPOI_CATEGORY_HOUSENO)) {

					final SKSearchResultParent parent;
					// The parent lookup runs only when a country code is configured. Without one,
					// parent stays null and every street or house-number result is kept.
					if (!this.countryCode.isEmpty()) {
						parent = CollectionUtils.find(result.getParentsList(), new Predicate<SKSearchResultParent>() {
							@Override
							public boolean apply(final SKSearchResultParent item) {
								return item.getParentType() == SKSearchResult.SKSearchResultType.COUNTRY_CODE;
							}
						});
					} else {
						parent = null;
					}

					String parentCountryCode;
					if (parent != null) {
						parentCountryCode = parent.getParentName();
					} else {
						parentCountryCode = "";
					}
					// A parent may have a null name. It is turned into "" so isDigitsOnly and
					// equalsIgnoreCase get a string.
					if (parentCountryCode == null) {
						parentCountryCode = "";
					}

					//Keep results without a country code parent, with a numeric one, or with a matching one
					if (parent == null || TextUtils.isDigitsOnly(parentCountryCode) ||
							(!this.countryCode.isEmpty() && this.countryCode.equalsIgnoreCase(parentCountryCode))) {
						// Example with configured code "DE": a parent named "de" is kept because
						// case is ignored, "276" is kept as digits only, and "FR" is dropped. An
						// empty parent name counts as digits only and is kept.
						searchResults.add(new ZentatecPlaceSearchResult(result));
						numResults++;
					}
				}
			}

			// The count is the input size minus kept results, so it includes results never
			// examined after the cap was reached.
			TwLog.i(this.getClass(), "Filtered out " + (skSearchResults.size() - numResults) + " zentatec results.");

			// If the caller's listener has been collected, the results are dropped and no one is
			// notified.
			final PlaceSearchListener placeSearchListener = this.listener.get();
			if (placeSearchListener == null) {
				TwLog.w(ZentatecPlaceSearchProvider.class, "PlaceSearchListener was already disposed of and cannot be notified of the search results.");
				return;
			}

			if (searchResults.isEmpty()) {
				TwLog.i(ZentatecPlaceSearchProvider.class, "No place search results found for term '" + this.searchTerm + "'.");
			} else {
				final int numberOfResults = searchResults.size();
				TwLog.i(ZentatecPlaceSearchProvider.class,
						"Received " + numberOfResults + " place search results for term '" + this.searchTerm + "':\n" +
								StringUtils.join(searchResults, '\n'));
			}

			// The term reported is the one captured when this listener was created for its search.
			placeSearchListener.onPlaceSearchCompleted(
					searchResults,
					this.searchTerm,
					this.provider);
		}
	}
}
