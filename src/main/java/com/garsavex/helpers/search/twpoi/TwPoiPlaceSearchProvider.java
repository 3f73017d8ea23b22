/*
 * Searches the current guide's stored locations for a term and reports them to the listener as POI
 * results, all before search returns. It runs only when ADDRESS or POI is requested. It then opens
 * the guide database and asks the location DAO for distance-ranked locations that match the term.
 * It loads their address facts in one query, moves names that start with the term to the front,
 * and pairs each location with its first address fact. An SQL failure is logged and reported as an
 * empty list, not thrown.
 */
package com.garsavex.helpers.search.twpoi;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ReferenceLocationProvider;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.search.PlaceSearchListener;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TwPoiPlaceSearchProvider implements PlaceSearchProvider {

	private final ReferenceLocationProvider referenceLocationProvider;
	private final Guide guide;

	public TwPoiPlaceSearchProvider(final ReferenceLocationProvider referenceLocationProvider,
									final Guide guide) {
		this.referenceLocationProvider = referenceLocationProvider;
		this.guide = guide;
	}

	@Override
	public void search(final String term, final List<PlaceSearchResultType> resultCategories, final PlaceSearchListener listener) {

		// Either category is enough to run the search. When neither is requested, the listener
		// still gets a completion call with an empty list.
		if (!resultCategories.contains(PlaceSearchResultType.ADDRESS) &&
				!resultCategories.contains(PlaceSearchResultType.POI)) {
			listener.onPlaceSearchCompleted(new ArrayList<PlaceSearchResult>(0), term, this);
			return;
		}

		// Start time for the elapsed-milliseconds figure in the success log.
		final long start = System.currentTimeMillis();


		try {
			final DatabaseHelper databaseHelper = DBHelperFactory.getHelper(this.guide.getGuideId(), DatabaseType.GUIDES);

			// The DAO returns these already ranked by distance from the reference location. The
			// later sort is stable, so that distance order survives inside each name-match group.
			final List<GuideLocation> locations = databaseHelper.getGuideLocationDao().getFilteredRankedGuideLocationsByDistance(
					this.guide,
					this.referenceLocationProvider.getReferenceLocation(),
					term,
					10L);

			// Fallback for locations missing from the fact map. It makes addressFact.get(0) below
			// always find an element, and such results get an empty address.
			final Fact defaultAddressFact = new Fact();
			defaultAddressFact.setValue("");
			final List<Fact> defaultAddressFactList = Collections.singletonList(defaultAddressFact);

			// One query loads address facts for all locations at once. The loop looks them up by
			// location id and falls back to the default list for ids with none.
			final SafeMap<Integer, List<Fact>> safeAddressFactMap = SafeMap.of(
					databaseHelper.getFactDao().findFacts(
							locations,
							this.guide.getGuideId(),
							this.guide.getLanguage(),
							Collections.singletonList(FactType.ADDRESS.id)));

			Collections.sort(locations, new NameMatchToTopComparator(term));

			final List<PlaceSearchResult> placeSearchResults = new ArrayList<>();
			for (GuideLocation guideLocation : locations) {
				// Only the first address fact of a location is used, even if it has several.
				List<Fact> addressFact = safeAddressFactMap.get(guideLocation.getLocationId(), defaultAddressFactList);
				placeSearchResults.add(new TwPoiPlaceSearchResult(guideLocation, addressFact.get(0).getValue()));
			}


			if (placeSearchResults.isEmpty()) {
				TwLog.i(getClass(), "No place search results found for term '" + term + "'.");
			} else {
				// Each result's toString is joined with newlines so the log lists one result per
				// line.
				final String addressRepresentation = StringUtils.join(placeSearchResults, '\n');
				TwLog.i(getClass(),
						"Received " + placeSearchResults.size() + " place search results for term '" + term + "' in " +
								(System.currentTimeMillis() - start) + "ms:\n" + addressRepresentation);
			}

			listener.onPlaceSearchCompleted(placeSearchResults, term, this);

		} catch (SQLException e) {
			// SQL errors stop here. They are logged, the listener gets an empty list so it is
			// still notified, and the stack trace is printed.
			TwLog.i(getClass(), "Error while attempting to query for locations for term: " + term);
			listener.onPlaceSearchCompleted(new ArrayList<PlaceSearchResult>(0), term, this);
			e.printStackTrace();
		}
	}

	/**
	 * Ranks by where the lowercased term appears in the trimmed, lowercased name. A name starting
	 * with the term sorts before any other, and a name containing it elsewhere sorts before one
	 * without it. Example for term "cafe": "Cafe Central" (index 0), then "The Cafe" (index 4),
	 * then "Museum" (-1).
	 */
	private static final class NameMatchToTopComparator implements Comparator<GuideLocation> {

		private final String term;

		NameMatchToTopComparator(final String term) {
			this.term = term;
		}

		@Override
		public int compare(GuideLocation lhs, GuideLocation rhs) {
			String leftName = lhs.getName().trim().toLowerCase();
			String rightName = rhs.getName().trim().toLowerCase();

			// An empty term gives index 0 for every name, so every pair compares equal and the
			// distance order is left unchanged.
			int leftIndex = leftName.indexOf(this.term.toLowerCase());
			int rightIndex = rightName.indexOf(this.term.toLowerCase());

			if (leftIndex != 0 || rightIndex != 0) {
				if (leftIndex == 0) {
					return -1;
				} else if (rightIndex == 0) {
					return 1;
				} else if (leftIndex != -1 && rightIndex != -1) {
					return 0;
				} else if (leftIndex == -1) {
					return 1;
				} else {
					return -1;
				}
			}

			return 0;
		}
	}
}
