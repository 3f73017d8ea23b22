/*
 * Answers place searches only when the caller asked for ELNEVIA results and the query passes the
 * address format check. It then asks the SDK manager singleton for suggestions near the reference
 * location inside the fixed bounding box and wraps each suggestion as a result. The reference
 * location is read fresh on every search, and the work runs synchronously on the calling thread,
 * reporting through the listener before returning.
 */
package com.garsavex.helpers.search.elnevia;

import com.garsavex.helpers.ReferenceLocationProvider;
import com.garsavex.helpers.search.PlaceSearchListener;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.location.ElneViaAddress;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Search provider that answers only ElneVia queries, turning autosuggest results into place
 * search results biased by a reference location and a bounding box.
 */
public class ElneViaPlaceSearchProvider implements PlaceSearchProvider
{
    private final ReferenceLocationProvider referenceLocationProvider;
    private final BoundingBox               boundingBox;

    public ElneViaPlaceSearchProvider(ReferenceLocationProvider referenceLocationProvider, BoundingBox boundingBox)
    {
        this.referenceLocationProvider = referenceLocationProvider;
        this.boundingBox = boundingBox;
    }

    @Override
    public void search(String query, List<PlaceSearchResultType> resultTypes, PlaceSearchListener listener)
    {
        // Both rejections still call the listener, with an empty list, so a rejected query still
        // produces a completion callback.
        if (!resultTypes.contains(PlaceSearchResultType.ELNEVIA) || !ElneViaAddress.isFormatValid(query))
        {
            listener.onPlaceSearchCompleted(new ArrayList<PlaceSearchResult>(0), query, this);
            return;
        }

        List<ElneViaAddress> addresses = ElneViaSdkManager.getInstance().autoSuggest(query,
                referenceLocationProvider.getReferenceLocation(), boundingBox, 2);

        List<PlaceSearchResult> results = new ArrayList<>();

        // Results keep the order the SDK returned them in; an empty suggestion list still reaches
        // the listener as an empty result list.
        for (ElneViaAddress address : addresses)
            results.add(new ElneViaPlaceSearchResult(address));

        listener.onPlaceSearchCompleted(results, query, this);
    }
}
